import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// MIDlet main//
public class Main extends MIDlet implements CommandListener
{
// main menu
private static final String[] menuItems =
{
"Просмотр", "Поиск", "О программе", "Выход"
};
// display object
private Display display;

// main commands
private Command backCommand, nextCommand, searchCommand;

// mainmenu
private List mainMenu;

// about box
private Form aboutForm;

// search form
private Form searchForm;

// info form
private Form infoForm;

// view list
private List viewList;

// results list
private List resultsList;

// text fields in search form
private TextField numberField, nameField;

// viewlist level
private int viewLevel;

// subindex holder (item selected at view level 0)
private int subIndex;

// index of the range selected in the view list
private int rangeIndex = -1;

// indicates where the info form was opened from: 0 - view list, 1 - results list
private int resultSource;

// searh mode variable is used to indicate exactly in what field serach was performed
private int searchMode;

// index arrays
private int[] rangeStarts;
private int[] rangeEnds;
private String[] rangeFiles;

// results array
private String[] results;

/**
* Gets the display and creates the common commands
*/
private void initCommands()
{
// get Display object reference
display = Display.getDisplay(this);

// back command
backCommand = new Command("Назад", Command.BACK, 1);
// next command
nextCommand = new Command("Следующее", Command.SCREEN, 1);
}

/**
*
* @param src source string to split
* @return 3 fields array: the parts of the string separated by '|'
*/
private static String[] splitRecord( String src )
{
// Fields are split at the first and the last '|', so a '|' inside the middle field stays part of
// it; a line with fewer than two '|' throws StringIndexOutOfBoundsException.
String[] elements = new String[3];
// --- first element ---
elements[0] = src.substring(0, src.indexOf('|'));
// --- second element -
elements[1] = src.substring(src.indexOf('|')+1, src.lastIndexOf('|'));
// --- third element ---
elements[2] = src.substring(src.lastIndexOf('|')+1);

return elements;
}

private void searchRecords( String number, String name )
{
// vector for storing results
Vector resultsVector = new Vector();
// clear result array
results = null;
// index of file containing record to search in
int fIndex = -1;

// A non-empty number wins even if a name was also entered; the name is then ignored.
if( number.length() > 0 ) // search by number
  {
  // set search mode - search for number
  searchMode = 0;

  // get numeric value
  int num = Integer.valueOf(number).intValue();
  // init search flag
  boolean found = false;

  // range check
  for ( int i = 0; i < rangeStarts.length && found == false; i++ )
  {
  // Ranges are tested in index-file order and the first range containing the number is used, so
  // overlapping ranges resolve to the earlier one.
  if ( num >= rangeStarts[i] && num <= rangeEnds[i] )
    {
    // set search flag
    found = true;
    // remember file
    fIndex = i;
    }// end if
  }// end for()

  if ( found )
    {
    results = readLines( new StringBuffer("/d/").append(rangeFiles[fIndex]).toString() );

    // perform search
    for ( int i = 0; i < results.length; i++ )
    {
    // Prefix match on the whole line, so "12" also matches a record whose number starts with "12",
    // such as "123".
    if ( results[i].startsWith(number) )
      resultsVector.addElement(results[i]);
    }// end for
    }// end if

  }// end main if
else
  {
  // set search mode - search for name
  searchMode = 1;

  // convert search name to uppercase
  String upperName = name.toUpperCase();

  // number of matches found
  int fCount = 0;

  // create stream for main search
  InputStreamReader stream;
  // string holder
  String str;
  // name field of the current record, used for comparison
  String recordName;

  // The 20-match cap is checked only before opening the next file, so the last file read can push
  // the total past 20.
  for ( int i = 0; i < rangeFiles.length && fCount < 20; i++ )
  {
  stream = openReader(new StringBuffer("/d/").append(rangeFiles[i]).toString());

  // readLine returns null for an empty line as well as at end of stream, so a blank line ends the
  // scan of this file.
  while ( (str=readLine(stream)) != null)
    {
    // get the name field
    recordName = splitRecord(str)[1];

    // compare
    if ( recordName.toUpperCase().indexOf(upperName) != -1 )
      {
      // here is match exist add element to results
      resultsVector.addElement(str);
      fCount ++;
      }// end if
    }// end while inner
  closeReader(stream);
  }// end for outer
  }// end else

// Vector is filled up
// here we create array from it
if ( resultsVector.size() > 0 )
  {
  results = new String[resultsVector.size()];
  int i = 0;
  Enumeration e = resultsVector.elements();
  while (e.hasMoreElements())
    results[i++] = (String)e.nextElement();
  }// end if
else
  results = null;
}

private void clearResults()
{
// Deleting from the end keeps each remaining index valid while items shift down.
for ( int i = resultsList.size()-1; i >= 0; i-- )
{
resultsList.delete(i);
}// end for
}

private void fillResults()
{
if ( resultsList == null )
  createResultsList();
else
  clearResults();

for ( int i = 0; i < results.length; i++ )
{
if ( results[i] == null )
  continue;
// searchMode picks the field shown: 0 shows the number, 1 the name. List item i must stay at index
// i in results, because selection later reads results[getSelectedIndex()].
resultsList.append(splitRecord(results[i])[searchMode], null );
}// end for
}

private void showResults()
{
if ( resultsList == null )
  createResultsList();

display.setCurrent(resultsList);
}

private void createResultsList()
{
resultsList = new List("Результаты поиска", List.IMPLICIT);
resultsList.setCommandListener(this);
resultsList.addCommand(backCommand);
resultsList.addCommand(nextCommand);
}

private void showInfo()
{
if ( infoForm == null )
  createInfoForm();

display.setCurrent(infoForm);
}

/**
* Fills the info form with the fields of the given record
*/
private void fillInfo( String src )
{
// clear info form
clearInfo();

// --- create placeholder for id ---
String id = "Номер:\nE";
// --- create placeholder for name---
String name = "Название:\n";
// --- create placeholder for function ---
String function = "Функция:\n";

// --- split original string ---
String[] strings = splitRecord(src);
// --- concatenate strings with delimeter ---
id = id + strings[0] + "\n";
name = name + strings[1] + "\n";
function = function + strings[2];

// --- add to form ---
infoForm.append(id + name + function);
}

private void createInfoForm()
{
infoForm = new Form("Информация");
infoForm.setCommandListener(this);
infoForm.addCommand(backCommand);
}

private void clearInfo()
{
if ( infoForm == null )
  {
  createInfoForm();
  // A freshly created form is already empty.
  return;
  }// end if

  for ( int i = infoForm.size()-1; i >= 0; i-- )
  {
  infoForm.delete(i);
  }// end for
}

private void showViewList()
{
if ( viewList == null )
  createViewList();

display.setCurrent(viewList);
}

private void clearViewList()
{
if ( viewList == null )
  {
  createViewList();
  return;
  }// end if

for ( int i = viewList.size()-1; i >= 0; i-- )
{
viewList.delete(i);
}// end for
}

/**
* Fills the view list according to the current view level
*/
private void fillViewList()
{
// clear view list
clearViewList();

switch ( viewLevel )
{
// --- first level ---
case 1:
// subIndex is only set when a selection is made at level 0. Entering from the main menu starts at
// level 1, so it keeps its default 0, which is the only value that fills the list.
if ( subIndex == 0 )
  {
  for ( int i = 0; i < rangeStarts.length; i++ )
  viewList.append(new StringBuffer().append(rangeStarts[i]).append("-").append(rangeEnds[i]).toString(),
  null);
  }
break;

// --- second level ---
case 2:
if ( subIndex == 0 ) // entries of the selected range
  {
  // This replaces the shared results array; the level-2 selection handler reads entries from it by
  // list index.
  results = readLines( new StringBuffer("/d/").append(rangeFiles[rangeIndex]).toString() );
  for ( int i = 0; i < results.length; i++ )
  {
  // The "E" prefix is shown in front of the number, as in the info form.
  viewList.append(new StringBuffer("E").append(results[i].substring(0, results[i].indexOf('|'))).toString(),
  null );
  }// end for
  }// end if
break;
}
}

private void createViewList()
{
viewList = new List("Просмотр", List.IMPLICIT);
viewList.setCommandListener(this);
viewList.addCommand(backCommand);
viewList.addCommand(nextCommand);
}

private void showMainMenu()
{
if ( mainMenu == null )
  createMainMenu();

display.setCurrent(mainMenu);
}

private void createMainMenu()
{
mainMenu = new List("eFood 1.0", List.IMPLICIT, menuItems, null );
mainMenu.setCommandListener(this);
mainMenu.addCommand(nextCommand);
}

private void showSearch()
{
if ( searchForm == null )
  createSearchForm();

display.setCurrent(searchForm);
}

private void clearSearchFields()
{
// The text fields are created together with the form, so they exist only once it does.
if ( searchForm != null )
  {
  numberField.setString("");
  nameField.setString("");
  }// end if
}

private void createSearchForm()
{
searchForm = new Form("Поиск");
searchCommand = new Command("Поиск", Command.SCREEN, 1);
searchForm.setCommandListener(this);
searchForm.addCommand(searchCommand);
searchForm.addCommand(backCommand);
// NUMERIC input with at most 4 characters keeps the value small enough for Integer.valueOf in
// searchRecords.
numberField = new TextField("Номер", "", 4, TextField.NUMERIC);
searchForm.append(numberField);
searchForm.append("или");
nameField = new TextField("Название", "", 30, TextField.ANY);
searchForm.append(nameField);
}

private void showAbout()
{
if ( aboutForm == null )
  createAboutForm();

display.setCurrent(aboutForm);
}

private void createAboutForm()
{
aboutForm = new Form("О программе");
aboutForm.setCommandListener(this);
aboutForm.addCommand(backCommand);
aboutForm.append("eFood v1.0\n(c) 2006 www.appmaker.example\n\n" +
"For more information about food components visit " +
"www.food-info.net");
}

/**
* Read lines from file specified
*
* @param fName resource path
* @return list containing lines
*/
public final String[] readLines( String fName )
{
// --- create stream and check it ---
InputStream stream=this.getClass().getResourceAsStream(fName);
if (stream==null)
  {
  return null;
  }
// Uses the platform default character encoding.
InputStreamReader isReader=new InputStreamReader(stream);

StringBuffer strBuff=new StringBuffer();
Vector lines = new Vector();

// buffers for storing current readed character and it code
char ch=0;
int chCode=0;
// reading characters from stream until EOF is reached
try
{
while( (chCode=isReader.read())>-1 )
  {
  ch=(char)chCode;
  // '\n' ends a line; an empty line is kept as an empty string, unlike readLine.
  if (ch=='\n')
    {
    lines.addElement(strBuff.toString());
    strBuff=new StringBuffer();
    continue;
    }

  // '\r' and NUL are dropped, so CRLF files read the same as LF files.
  if (chCode=='\r'||chCode==0x0)
    {
    continue;
    } // end if

  strBuff.append(ch);
  } // end while

// Keeps a last line that has no trailing newline.
if(strBuff.length()>0)
  {
  lines.addElement(strBuff.toString());
  }
}
catch(Exception ex)
{
ex.printStackTrace();
// Any read error discards everything read so far.
return null;
}

// close stream
try { isReader.close();} catch( java.io.IOException ex) { }

// create array
String[] resultArray = new String[lines.size()];
int i = 0;
Enumeration e = lines.elements();

while (e.hasMoreElements())
  resultArray[i++] = (String)e.nextElement();


return resultArray;
}

/**
* Opens a reader for the given resource
*
* @param fName resource path
* @return reader, or null if the resource does not exist
*/
private InputStreamReader openReader( String fName )
{
// create stream and check it
InputStream stream=this.getClass().getResourceAsStream(fName);
if (stream==null)
  return null;

return new InputStreamReader(stream);
}

/**
* Reads one line from the reader
*
* @param isReader reader to read from
* @return the line, or null if it is empty or the end of stream is reached
*/
private static String readLine( InputStreamReader isReader )
{
 // value returned by single read() call
int value = 0;
// string containing current readed line
String retValue = null;
// string buffer for construction of line
StringBuffer line = new StringBuffer();

try
{
while ( (value = isReader.read()) > -1 )
  {
  // value readed is character, since stream.read() returns character code as integer
  char ch = (char)value;

  // check for end of line
  if (value=='\n')
    break;

  // skip carriage returns and null characters
  if (value=='\r'||value==0x0)
    continue;

  // here we got char to be added, so we add it
  line.append(ch);
  } // end while
}
catch ( IOException ex )
{
// do nothing
}
if ( line.length() > 0 )
  retValue = line.toString();

return retValue;
}


/**
*
* @param isReader reader to close
*/
private static void closeReader( InputStreamReader isReader )
{
try { isReader.close(); } catch (IOException ex) { }
}

private void loadIndex()
{                                            
// Each index line is "start|end|file", where file is a resource name under "/d/". If the index is
// missing, the range arrays stay null.
String[] list = readLines("/d/m");

if ( list != null )
  {                                  
  // initalize range indicator arrays
  rangeStarts = new int[list.length];
  rangeEnds = new int[list.length];
  rangeFiles = new String[list.length];          
  
  for ( int i = 0; i < list.length; i++ )   
  {
  String[] strings = splitRecord(list[i]);
  // convert starts and ends of ranges to integer values
  rangeStarts[i] = Integer.valueOf(strings[0]).intValue();
  rangeEnds[i] = Integer.valueOf(strings[1]).intValue();
  
  rangeFiles[i] = strings[2];
  }// end for
  
  }// end if
}

private void exitApp()
{
// destroyApp runs before notifyDestroyed, because the system does not call destroyApp after the
// MIDlet reports its own exit.
destroyApp(true);
notifyDestroyed();
}

/* methods below are not used in our app */
public void destroyApp(boolean unconditional)
{       

}

public void pauseApp()
{
}
/* * * * * * * * * * * * * * * * * * * * */                               

/**
* Creates the commands, loads the range index and shows the main menu
*/
public void startApp() throws MIDletStateChangeException
{
// Commands must exist before any screen adds them, and the index must be loaded before the view
// list reads the ranges. startApp runs again on resume, and the screens keep the commands made first.
if ( backCommand == null )
  initCommands();
loadIndex();
showMainMenu();
}

/**
* User's command input processing routines
*/
public void commandAction(Command command, Displayable screen)
{                                                    
// MainMenu commands
if ( screen == mainMenu )
{                                       
int selected = mainMenu.getSelectedIndex();
int itemsCount = menuItems.length;  
// Menu actions are matched from the end of menuItems, so the exit and about entries must stay last
// and second to last.
if ( selected == itemsCount-1 ) // exit
    exitApp();
if ( selected == itemsCount-2 ) // about    
    showAbout();
else                        
switch ( selected )
  {
  case 0:                                 // view menu item
  viewLevel = 1;
  fillViewList();
  showViewList();
  break;

  case 1:                                 // search menu item
  clearSearchFields();
  showSearch();
  break;
  }// end switch
}// end if

// About box
if ( screen == aboutForm )
{                                     
showMainMenu();
}// end if

// Search form commands
if ( screen == searchForm )
{                                             
if ( command == backCommand )
  {
  showMainMenu();
  }// end if
else
  {
  // get search field values
  String number = numberField.getString();
  String name = nameField.getString();

  if ( (number != null && number.length() > 0) ||
  (name != null && name.length() > 0) )
    {
    // create results
    searchRecords(number, name);
  
    if ( results != null )
      {
      fillResults();
      showResults();
      }// end if
    else
      {
      // After the alert is dismissed, the display returns to the search form.
      display.setCurrent(new Alert("Инфо", "Ничего не найдено", null,
      AlertType.INFO), searchForm);
      }// end else
    }// end if
  else
    {
    display.setCurrent(new Alert("Предупреждение", "Введите номер названия",
    null, AlertType.WARNING), searchForm);
    }// end else
  
  }// end else
}// end if

// Results list commands
if ( screen == resultsList )
{
if ( command == backCommand )
  {
  showSearch();
  }// end if
else
  {
  // if one of items selected
  if ( resultsList.getSelectedIndex() != -1 )
    {
    // resultSource has to be set before showing the info form; Back on that form uses it to choose
    // the screen to return to.
    resultSource = 1;
    fillInfo(results[resultsList.getSelectedIndex()]);
    showInfo();
    }// end if


  }// end if
}// end if

// View list commands
if ( screen == viewList )
  {
    if ( command == backCommand )
      {
      // Going back from level 2 refills the list with the ranges; going back from level 1 leaves
      // the view.
      if ( viewLevel > 1 )
        {
        viewLevel --;
        fillViewList();
        showViewList();
        }// end if
      else
        showMainMenu();  
      }// end if
    else
  switch ( viewLevel )
    {
    // Case 0 falls through to case 1 on purpose, so a level-0 selection also advances the level.
    case 0:
    // remember item selected
    subIndex = viewList.getSelectedIndex();

    // inc view level
    case 1:
    viewLevel++;
    // At level 1 the list holds one line per range, so the selected index is the range index used
    // to load that range's file.
    rangeIndex = viewList.getSelectedIndex();
    fillViewList();
    showViewList();
    break;

    case 2:
    // here if one of items selected and it is view level 2
    if ( viewList.getSelectedIndex() != -1 )
      {
      resultSource = 0;
      fillInfo(results[viewList.getSelectedIndex()]);
      showInfo();
      }// end if
    break;
    } // end switch
    }// end if


// Info form commands
if ( screen == infoForm )
{
// The info form has only the Back command, so any command on it returns to the list it was opened
// from.
if ( resultSource == 0 ) // opened from the view list
  showViewList();
else
  showResults();
}// end if                           

}// end commandAction
}// end class
