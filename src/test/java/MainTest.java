/*
 * Runs the MIDlet end to end in a headless emulator, one new instance per test, and drives it by
 * calling its commandAction with list selections or with the Command objects read from its
 * screens. Each step then polls for the next screen by title, with a time bound, rather than
 * assuming the change is immediate. The tests check menu and list contents, info text and alerts.
 * They also check that Back returns to the very same screen objects, including after a pause and
 * resume.
 */
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
* Runs the eFood MIDlet in MicroEmulator without a window, as a fresh start for each test, and
* drives it by its own commandAction with the screens' real commands.
*/
public class MainTest
{
/**
 * Milliseconds for one whole wait: with the 20 ms sleep in waitUntil that is roughly 500 checks
 * before the wait fails.
 */
private static final long BOUND = 10000;

private Main midlet;
private Display display;

@Before
public void startMidlet() throws Exception
{
// Kept so that the wait below accepts only a new Main, not an instance left over from an earlier
// test.
MIDlet previous = MIDletBridge.getCurrentMIDlet();
// Asks MicroEmulator for in-memory record storage and the system class loader, so Main is loaded
// from the test classpath.
Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
waitUntil("the MIDlet did not start",
() -> MIDletBridge.getCurrentMIDlet() instanceof Main && MIDletBridge.getCurrentMIDlet() != previous);
midlet = (Main)MIDletBridge.getCurrentMIDlet();
display = Display.getDisplay(midlet);
// Every test starts from the main menu, so setup returns only once it is shown.
waitFor("eFood 1.0");
}

/** Polls, with a bound, until the condition holds */
private static void waitUntil( String failure, BooleanSupplier condition ) throws InterruptedException
{
long end = System.currentTimeMillis() + BOUND;
while ( !condition.getAsBoolean() )
  {
  // The condition is checked before any sleep, so one that already holds returns at once; the
  // assert fails only after the deadline has passed.
  assertTrue(failure, System.currentTimeMillis() < end);
  Thread.sleep(20);
  }// end while
}

/** Waits for the screen with the given title and returns it */
private Displayable waitFor( String title ) throws InterruptedException
{
// getCurrent can be null before the first screen is set, so it is checked before getTitle.
waitUntil("no screen " + title, () -> display.getCurrent() != null && title.equals(display.getCurrent().getTitle()));
return display.getCurrent();
}

/** The screen's own command with the given label */
private static Command command( Displayable screen, String label ) throws Exception
{
// getCommands is not public, so reflection reads the commands added to the screen. That lets press
// hand over the same Command object the MIDlet compares against; the first label match wins.
Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
getCommands.setAccessible(true);
Vector commands = (Vector)getCommands.invoke(screen);
for ( int i = 0; i < commands.size(); i++ )
  {
  Command command = (Command)commands.elementAt(i);
  if ( command.getLabel().equals(label) )
    return command;
  }// end for
throw new AssertionError("no command " + label + " on " + screen.getTitle());
}

private void press( Displayable screen, String label ) throws Exception
{
// Calls the listener directly, without going through the emulator's key handling.
midlet.commandAction(command(screen, label), screen);
}

/** Selects a list item, as the phone's select key does */
private void select( String title, int index ) throws Exception
{
List list = (List)waitFor(title);
// Indexes are zero-based; for example, 1 on the main menu is Поиск.
list.setSelectedIndex(index, true);
midlet.commandAction(List.SELECT_COMMAND, list);
}

private static java.util.List<String> items( Displayable screen )
{
List list = (List)screen;
String[] items = new String[list.size()];
for ( int i = 0; i < items.length; i++ )
  items[i] = list.getString(i);
return Arrays.asList(items);
}

private static String text( Displayable form )
{
// Assumes the form's first item is a StringItem holding the whole text.
return ((StringItem)((Form)form).get(0)).getText();
}

/** Fills the search form and presses Поиск */
private Form search( String number, String name ) throws Exception
{
select("eFood 1.0", 1);
// Fields 0 and 2 are the number and name inputs; item 1 is left untouched.
Form form = (Form)waitFor("Поиск");
((TextField)form.get(0)).setString(number);
((TextField)form.get(2)).setString(name);
press(form, "Поиск");
return form;
}

/** Checks the alert shown, then dismisses it as its Done key does and checks the next screen */
private void assertAlert( String message, Form next ) throws Exception
{
Alert alert = (Alert)display.getCurrent();
assertEquals(message, alert.getString());
// Dismissal goes through the emulator's display access, not the MIDlet, and must bring back the
// same form object.
MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
assertSame(next, waitFor("Поиск"));
}

@Test
public void startShowsMainMenu() throws Exception
{
assertEquals(Arrays.asList("Просмотр", "Поиск", "О программе", "Выход"), items(display.getCurrent()));
}

@Test
public void aboutShowsTextAndBackReturnsToMenu() throws Exception
{
select("eFood 1.0", 2);
Displayable about = waitFor("О программе");
assertTrue(text(about).startsWith("eFood v1.0\n"));
press(about, "Назад");
waitFor("eFood 1.0");
}

@Test
public void emptySearchWarns() throws Exception
{
Form form = search("", "");
waitFor("Предупреждение");
assertAlert("Введите номер названия", form);
}

@Test
public void exitEndsMidlet() throws Exception
{
select("eFood 1.0", 3);
waitUntil("the MIDlet did not end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
}

@Test
public void browseRangesAdditivesAndInfoThenBackUpEachLevel() throws Exception
{
select("eFood 1.0", 0);
Displayable view = waitFor("Просмотр");
// No 700-899 range is listed, so 700 falls outside every range in numberNotFoundAlerts.
assertEquals(Arrays.asList("100-199", "200-299", "300-399", "400-499", "500-599", "600-699", "900-999",
"1000-1599"), items(view));
select("Просмотр", 1);
assertEquals(Arrays.asList("E200", "E202", "E210", "E211", "E220", "E250"), items(view));
// Index 3 of the 200-299 list is E211.
select("Просмотр", 3);
Displayable info = waitFor("Информация");
assertEquals("Номер:\nE211\nНазвание:\nSodium benzoate\nФункция:\nPreservative", text(info));
press(info, "Назад");
assertSame(view, waitFor("Просмотр"));
// After Info → Back the list must still hold the additives. The Back that follows refills the same
// List object with the ranges, which is why view is checked again instead of a new screen.
assertEquals("E211", ((List)view).getString(3));
press(view, "Назад");
assertEquals("100-199", ((List)view).getString(0));
press(view, "Назад");
waitFor("eFood 1.0");
}

@Test
public void searchByNumberListsLetteredFamily() throws Exception
{
search("150", "");
Displayable results = waitFor("Результаты поиска");
// Number 150 matches its lettered variants, listed without the E prefix; index 2 is 150c.
assertEquals(Arrays.asList("150a", "150b", "150c", "150d"), items(results));
select("Результаты поиска", 2);
Displayable info = waitFor("Информация");
assertEquals("Номер:\nE150c\nНазвание:\nAmmonia caramel\nФункция:\nColour", text(info));
press(info, "Назад");
assertSame(results, waitFor("Результаты поиска"));
}

@Test
public void searchByNameIgnoresCaseAcrossRanges() throws Exception
{
search("", "sODIUM");
// Matching ignores case and finds the text anywhere in a name, across ranges, in list order.
assertEquals(Arrays.asList("Sodium benzoate", "Sodium nitrite", "Sodium carbonates", "Monosodium glutamate",
"Disodium guanylate", "Disodium inosinate", "Disodium 5'-ribonucleotides"), items(waitFor("Результаты поиска")));
}

@Test
public void backStillWorksAfterPauseAndResume() throws Exception
{
search("150", "");
waitFor("Результаты поиска");
// as the host does when its window is minimized and restored
MIDletBridge.getMIDletAccess(midlet).pauseApp();
MIDletBridge.getMIDletAccess(midlet).startApp();
waitFor("eFood 1.0");
Form form = search("150", "");
Displayable results = waitFor("Результаты поиска");
press(results, "Назад");
assertSame(form, waitFor("Поиск"));
press(form, "Назад");
waitFor("eFood 1.0");
}

@Test
public void numberNotFoundAlerts() throws Exception
{
// inside the range 100-199, which has no such record
Form form = search("199", "");
waitFor("Инфо");
assertAlert("Ничего не найдено", form);
// outside every range
press(form, "Назад");
// search reopens Поиск, and assertAlert expects the same form object, so the form is kept across
// visits.
search("700", "");
waitFor("Инфо");
assertAlert("Ничего не найдено", form);
}
}
