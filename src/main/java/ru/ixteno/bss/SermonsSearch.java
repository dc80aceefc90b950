/*
 * Runs a paged text search over the paragraphs table and lists the hits. onCreate reads the search
 * text, the search option and the start page from the launching intent. It then turns the text
 * into a query string with one of four builders and into a highlight regex, and calls StartCursor.
 * StartCursor loads one page through showResults and the total through showResultCount, then shows
 * or hides the Next and Previous buttons, which change PageSearch and call it again. Tapping a row
 * opens SermonsActivity for that paragraph, and opening a row's context menu copies it to the
 * clipboard.
 */
package ru.ixteno.bss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SermonsSearch extends FragmentActivity implements View.OnClickListener {
	/**
	 * Page size for every query; the four attribute keys are both the cursor column names read in
	 * showResults and the map keys bound to the row views.
	 */
	final int CountOnPage = 50;	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_NAME_ID = "id";
	final String ATTRIBUTE_NAME_DATE = "date";
	final String ATTRIBUTE_NAME_NAME = "name";
	/**
	 * Total hit count from the last count query; StartCursor compares it with LimitEnd to decide
	 * whether a next page exists.
	 */
	int ResultCount;

	final String LOG_TAG = "myLogs";
    ArrayList<Map<String, Object>> data;
	ListView lvMain;
	int[] colors = new int[2];
	int PageSearch = 1;
	String SearchText;
	Button BtnNext, BtnPrev;
	int textSizePref;
	static String DateSermons;
	/**
	 * Read from the default preferences in onCreate; when false, every query adds the LENGTH(date)
	 * < 9 filter.
	 */
	static Boolean dubl;
	int nextPage = 1, prevPage = 0;
	String wordToColor;
	String wordToSearch;
	SimpleAdapter adapter;
	List<String> paragraphs;
	ClipboardManager clipboardManager;
	ClipData clipData;
	DB db, db1;		SharedPreferences sp; // переменные для настроек
	String dateDub;
	/**
	 * Parallel lists filled row by row in showResults; the item click handler indexes them by list
	 * position, so they must stay in the same order as data.
	 */
	List<String> ide, dates, names;
	private static final int CM_COPY_ID = 1;
	int idGet, SearchOption;

	@Override	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		setContentView(R.layout.activity_sermonssearch);
		sp = PreferenceManager.getDefaultSharedPreferences(this); 
		dubl = sp.getBoolean("dubl", false);
		clipboardManager =  (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);		db = new DB(this);		db.open();
		db1 = new DB(this);		db1.open();		Intent intent = getIntent();
		// 0 builds prefix terms, 1 a phrase, 2 exact terms and 3 a LIKE pattern; any other value
		// leaves wordToSearch as an empty string.
		SearchOption = intent.getIntExtra("SearchOption", 0);
        PageSearch = intent.getIntExtra("PageSearch",	1);		SearchText = intent.getStringExtra("SearchText");
		Log.d(LOG_TAG, SearchText + SearchOption);		BtnNext = (Button) findViewById(R.id.SearchNext);
		BtnNext.setOnClickListener(this);		BtnPrev = (Button) findViewById(R.id.SearchPrev);
		BtnPrev.setOnClickListener(this);				wordToColor = SearchText;
        // SearchText must be non-null, since it is lower-cased here; "holy spirit" gives "holy
        // spirit HOLY SPIRIT Holy Spirit ".
        wordToColor = wordToColor.toLowerCase() + " " + wordToColor.toUpperCase() +" " + replaceFirstCharWordOfString(wordToColor);
        	wordToSearch = "";		
        	switch (SearchOption) {	        			        		
        	case 0:	        			        			
        			wordToSearch = replaceOfSearchString(SearchText);
	        		break;	        			        	
        	case 1:	        			        			
        			wordToSearch = replaceOfSearchString1(SearchText);
	        		break;	        			        	
        	case 2:	        			        			
        			wordToSearch = replaceOfSearchString2(SearchText);
	        		break;		
        	case 3:	        			        			
        			wordToSearch = replaceOfSearchString3(SearchText);
	        		break;	        			        	
        			}
        		// Quoting the whole string and turning each space into \E|\Q makes every
        		// space-separated piece a literal alternative of one regex, so characters such as
        		// . or ( in the search text match only themselves; "god" yields the alternatives
        		// god, GOD and God.
        		wordToColor = Pattern.quote(wordToColor).replace(" ", "\\E|\\Q");
		StartCursor(); // вызов метода, выбора данных из БД
	}

	 // Метод вывода текста на экран
	private void StartCursor() {		int start, count;
		// Page n starts at offset (n-1)*50 and LimitEnd is that offset plus 50, so page 3 gives
		// 100 and 150; the page-1 branch gives the same numbers as the formula.
		if (PageSearch == 1) {
		start = 0; count = CountOnPage;
		} else {
			start = (PageSearch - 1) * CountOnPage; count = start +  CountOnPage;
		}

		// LimitStart is bound as the SQL LIMIT offset, while the row count passed to each query is
		// CountOnPage; LimitEnd is used only for the next-page test and the count toast.
		LimitStart = start + "";		LimitEnd = count + ""; // создаем 2 переменные для определения с какой до какой записи выводить.	
		Cursor c1 = null;		Log.d(LOG_TAG, "--- INNER JOIN with rawQuery---");

		// dubl true searches all rows, and false keeps only rows whose date text is shorter than 9
		// characters; options below 3 use full-text MATCH, and the others use LIKE.
		if (dubl) {
			if (SearchOption < 3) {
				c1 = db.search("select id,text,date from paragraphs where  text MATCH ? limit ?,?",		new String[] {wordToSearch, LimitStart, CountOnPage + ""});
				showResults(c1);	c1.close();
				c1 = db.search("select count(*) from paragraphs where   text MATCH ? ",	new String[] {wordToSearch});
				showResultCount(c1);	c1.close();
				} else {
				c1 = db.search("select id,text,date from paragraphs where     text LIKE ? limit ?,?",		new String[] {wordToSearch, LimitStart, CountOnPage + ""});
				showResults(c1);	c1.close();
				c1 = db.search("select count(*) from paragraphs where    text LIKE ? ",	new String[] {wordToSearch});
				showResultCount(c1);	c1.close();
				Toast.makeText(getApplicationContext(), "like " + wordToSearch, Toast.LENGTH_LONG).show();
			}
			} else {
			if (SearchOption < 3) {
			c1 = db.search("select id,text,date from paragraphs where LENGTH(date) < 9 AND  text MATCH ? limit ?,?",		new String[] {wordToSearch, LimitStart, CountOnPage + ""});
			showResults(c1);		c1.close();
			c1 = db.search("select count(*) from paragraphs where  LENGTH(date) < 9 AND  text MATCH ? ",	new String[] {wordToSearch});
			showResultCount(c1);		c1.close();
			} else {
			c1 = db.search("select id,text,date from paragraphs where  LENGTH(date) < 9 AND    text LIKE ? limit ?,?",		new String[] {wordToSearch, LimitStart, CountOnPage + ""});
			showResults(c1);		c1.close();
			c1 = db.search("select count(*) from paragraphs where  LENGTH(date) < 9 AND  text LIKE ? ",	new String[] {wordToSearch});
			showResultCount(c1);		c1.close(); 
			}
		}
		Log.d(LOG_TAG, "--- ---");		
		
		// Relies on ResultCount set by showResultCount above: with 120 hits, page 2 (end 100)
		// shows Next and page 3 (end 150) hides it.
		if (ResultCount > Integer.parseInt(LimitEnd)) nextPage = 1;
		else nextPage = 0;
		
		// Only page 1 has offset 0, so Previous is shown on every later page.
		if (Integer.parseInt(LimitStart) != 0) prevPage = 1;
		else prevPage = 0;
		
		if (nextPage != 0) BtnNext.setVisibility(View.VISIBLE);
		if (prevPage != 0) BtnPrev.setVisibility(View.VISIBLE);
		if (nextPage == 0) BtnNext.setVisibility(View.INVISIBLE);
		if (prevPage == 0) BtnPrev.setVisibility(View.INVISIBLE);
	}

	/**
	 * Set in StartCursor before the queries so showResultCount can print the shown range.
	 */
	String LimitStart, LimitEnd;

	// Поиск текст, дата и тд в БД в таблице paragraphs
	// Заносим в колекцию
	private void showResults(Cursor c) {		data = new ArrayList<Map<String, Object>>(20);
		paragraphs = new ArrayList<String>(); ide = new ArrayList<String>();
		dates = new ArrayList<String>(); names = new ArrayList<String>();	
		if (c != null) {			if (c.moveToFirst()) {	
				String date, ide1, text, name0;
				do {					date =  c.getString(c.getColumnIndex(ATTRIBUTE_NAME_DATE));
					ide1 =  c.getString(c.getColumnIndex(ATTRIBUTE_NAME_ID));
					String replace = "<font color=\"" + "red" + "\">$0</font>";
					// $0 puts the whole matched variant inside a red font tag; MySimpleAdapter
					// later renders this markup.
					text = c.getString(c.getColumnIndex(ATTRIBUTE_NAME_TEXT)).replaceAll(wordToColor, replace);
					// The sermon name is looked up by the paragraph's date; a quotes row must
					// exist for that date, since getString on a cursor with no row throws.
					Cursor c1 = db.search("select name from quotes where  date = ? ", new String[] {date});		c1.moveToFirst();		name0 = c1.getString(c1.getColumnIndex(ATTRIBUTE_NAME_NAME));
					c1.close();		paragraphs.add(text);		dates.add(date);		ide.add(ide1);		names.add(name0); // заносим названия в массив для использования в дальнейшем.
					Map<String, Object> m = new HashMap<String, Object>();					m.put(ATTRIBUTE_NAME_TEXT, text);
					m.put(ATTRIBUTE_NAME_ID, ide1);					m.put(ATTRIBUTE_NAME_DATE, date);
					m.put(ATTRIBUTE_NAME_NAME, name0);
					data.add(m);					} while (c.moveToNext());
				// Each key in from is bound to the view at the same index in to, for example date
				// to sermonsDateS.
				String[] from = { ATTRIBUTE_NAME_DATE, ATTRIBUTE_NAME_NAME, ATTRIBUTE_NAME_ID, ATTRIBUTE_NAME_TEXT};
				int[] to = { R.id.sermonsDateS, R.id.sermonsNameS, R.id.idParS, R.id.sermonsParS};
				MySimpleAdapter  adapter = new MySimpleAdapter(this, data, R.layout.search_item, from, to);
				lvMain = (ListView) findViewById(R.id.lvMainS);
				lvMain.setAdapter(adapter);		registerForContextMenu(lvMain); // добавляем контекстное меню к ListView
				lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.d(LOG_TAG, ", id  =  " + id + ", pos = " + position + ", date = ");
						// формируем строку запроса
						String	Sermonide = ide.get(position);
						String DateSermon = dates.get(position);
						String NameSermon = names.get(position);
						// открываем активити с данными
						Intent intent = new Intent(SermonsSearch.this,
								SermonsActivity.class);
						intent.putExtra("Name", NameSermon);
						intent.putExtra("Date", DateSermon);
						intent.putExtra("Ide", Sermonide);
						startActivity(intent);	
						} });
				} } else Log.d(LOG_TAG, "Cursor is null");
	}

	/**
	 * Reads the single count(*) row; a non-zero count is shown as "(120)", and zero brings Search
	 * back to the front with the same SearchOption instead of keeping an empty page.
	 */
	private void showResultCount(Cursor c) {		if (c != null) {			
		if (c.moveToFirst()) {				
				do {					ResultCount = c.getInt(c.getColumnIndex("count(*)"));
					if (ResultCount != 0) {					
						Toast.makeText(getApplicationContext(), "Total results" + ResultCount + ". Results are shown " + LimitStart + " - " + LimitEnd, Toast.LENGTH_SHORT).show();
						TextView ResCount= (TextView)findViewById(R.id.ResultCount);
						ResCount.setText("(" + ResultCount + ")");
						} 
					else{					
						Toast.makeText(getApplicationContext(), "Nothing found" + ResultCount, Toast.LENGTH_LONG).show();
						Intent intent = new Intent(this, Search.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
						intent.putExtra("SearchOption", SearchOption);
						startActivity(intent);							}
					} while (c.moveToNext());
						}
				}	
		else {
			Log.d(LOG_TAG, "Cursor is null"); Toast.makeText(getApplicationContext(), "\u0422othing found or empty search", Toast.LENGTH_LONG).show();}
	}
	
@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
super.onCreateContextMenu(menu, v, menuInfo);
// The menu is registered on the whole ListView, so the pressed row view comes from the
// AdapterContextMenuInfo, not from v.
v = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
TextView textView = (TextView) v.findViewById(R.id.sermonsParS);
TextView dateView = (TextView) v.findViewById(R.id.sermonsNameS);
TextView ideView = (TextView) v.findViewById(R.id.idParS);
// getText returns the rendered text, so the copied paragraph carries no font tags.
String parag = textView.getText().toString();
String nameS = dateView.getText().toString();
String ide = ideView.getText().toString();
Log.d(LOG_TAG," selected Text is " + parag);
menu.add(0, CM_COPY_ID, 0, (R.string.copy_record));
// Copying happens as soon as the menu opens, not on item selection; the clip reads "id paragraph
// (name)".
clipData = ClipData.newPlainText("text", ide + " " + parag + "  (" + nameS+ ")");
clipboardManager.setPrimaryClip(clipData);
Toast.makeText(getApplicationContext(), "Text Copied ", Toast.LENGTH_LONG).show();
}

public boolean onContextItemSelected(MenuItem item) {
	// The copy was done when the menu was built, so selecting the item only consumes the event.
	if (item.getItemId() == CM_COPY_ID) {
	AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	return true;
	}
	return super.onContextItemSelected(item);
}

	@Override
	public void onClick(View v) { switch (v.getId()) {
		case R.id.BtnName:
			break;
		case R.id.SearchNext:
			// Both buttons rerun every query for the new page; Previous is hidden at offset zero,
			// so through the buttons the page stays at least 1.
			PageSearch++;
			StartCursor(); 
		break;
		case R.id.SearchPrev:
			PageSearch--;
			StartCursor();
		break;
		default:
			break;
		}
	}

	@Override protected void onPause() {
		super.onPause();
		db.close();	}

	@Override protected void onDestroy() {
		super.onDestroy();
		db1.close();	}

	/**
	 * Заменить первую букву в словах в строке
	 */
	private static String replaceFirstCharWordOfString(String inputString) {
		//Разбиваем строку на слова разделитель пробел
		String[] words = inputString.split(" ");
		// Words of one character are dropped and every kept word ends with a space: "a holy man"
		// gives "Holy Man ".
		String string1 = "";
		//В цикле проходим по всем словам
		for (int i = 0; i < words.length; i++) {
	 	if (words[i].length() > 1) {
				//Получаем первый символ в слове
		char c = words[i].charAt(0);
		string1 = string1+words[i].substring(0,1).toUpperCase()+words[i].substring(1,words[i].length())+" ";
				}
	} return string1;
	}
	
	/**
	 * Заменить запрос на поиск слов разными регистрами и  с *
	 */
	private static String replaceOfSearchString(String inputString) {
		//Разбиваем строку на слова разделитель пробел
		String[] words = inputString.split(" ");
		String string1 = "";
		//В цикле проходим по всем словам
		for (int i = 0; i < words.length; i++) {
	 	if (words[i].length() > 1) {
				//Получаем первый символ в слове
		char c = words[i].charAt(0);
	// Each word of two or more characters becomes four prefix terms (lower, upper, as typed, first
	// letter capitalised): "god" gives "(god* OR GOD* OR god* OR God*) "; the groups are joined by
	// spaces, which MATCH syntax reads as terms that must all appear, and empty input gives "".
	string1 = string1+"("+words[i].toLowerCase()+"* OR "+words[i].toUpperCase()+"* OR "+
		words[i]+"* OR "+words[i].substring(0,1).toUpperCase()+words[i].substring(1,words[i].length())+"*"+") ";
				}
	} return string1;
	}
	
	private static String replaceOfSearchString1(String inputString) {
		String string1 = "";		
		// Guards substring(0,1), which would throw on an empty string.
		if (inputString.length() == 0) return string1;
		// Searches the whole input as one quoted phrase in four case forms: "holy spirit" gives
		// "holy spirit", "HOLY SPIRIT", "holy spirit" and "Holy spirit" joined by OR.
		string1 = "\""+inputString.toLowerCase()+"\"" + " OR " + "\""+inputString.toUpperCase()+"\"" + " OR " +
		"\"" + inputString+"\"" + " OR " +
		"\"" + inputString.substring(0,1).toUpperCase()+inputString.substring(1,inputString.length())+"\""+" ";
				
	return string1;
	}
	/**
	 * Заменить запрос на поиск слов разными регистрами
	 */private static String replaceOfSearchString2(String inputString) {
		//Разбиваем строку на слова разделитель пробел
		String[] words = inputString.split(" ");
		String string1 = "";
		//В цикле проходим по всем словам
		for (int i = 0; i < words.length; i++) {
	 	if (words[i].length() > 1) {
				//Получаем первый символ в слове
		char c = words[i].charAt(0);
	// Same grouping as replaceOfSearchString but without *, so only whole terms match.
	string1 = string1+"("+words[i].toLowerCase()+" OR "+words[i].toUpperCase()+" OR "+
		words[i]+" OR "+words[i].substring(0,1).toUpperCase()+words[i].substring(1,words[i].length())+")"+" ";
				}
	} return string1;
	}
	private static String replaceOfSearchString3(String inputString) {
		// % on both sides lets LIKE match the text anywhere; a % or _ typed by the user also acts
		// as a wildcard.
		return "%" + inputString + "%";
	}
public void setTextSize(float textSize) {
        setTextSize(20.0f);
	}

/**
 * Behaves as SimpleAdapter except that the paragraph view shows rendered HTML.
 */
class MySimpleAdapter extends SimpleAdapter {
	 public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
     int resource, String[] from, int[] to) {
       super(context, data, resource, from, to);
   }
@Override
 public void setViewText(TextView v, String text) {
       // super first sets plain text on every bound view; only the paragraph view is then
       // overwritten.
       super.setViewText(v, text);
       switch (v.getId()) {
           case R.id.sermonsParS:
               // The paragraph text carries html highlighting, so parse it with fromHtml().
               v.setText(Html.fromHtml(text));
               break;

       }
}
@Override
   public void setViewImage(ImageView v, int value) {
       super.setViewImage(v, value);
   }
}
}
