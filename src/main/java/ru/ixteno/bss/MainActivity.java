/*
 * Main menu screen that, on each start, makes sure the local sermon database exists and is current
 * before the other screens are used. A background task checks for the database file. If it is
 * absent, the task copies the bundled archive out of assets, extracts it and sets the stored
 * update number to 0. If it is present, the task fetches numbered text files one after another,
 * starting just past the stored number, and parses each into one row of quotes and many rows of
 * paragraphs. The number of the last file loaded is saved for the next run, and a progress dialog
 * stays up until the task finishes.
 */
package ru.ixteno.bss;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Button BtnSet, BtnYear, BtnName, BtnSearch, BtnAudio;

    //Общие настройки
    SharedPreferences sPref;

    final String LOG_TAG = "myLogs";

    DBHelper dbHelper;

    String Date, DateIns;

    ProgressDialog pd;

    MyTask mt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        // Must be set before the task starts, because DBHelper and unzip both build their paths
        // from it.
        Values.basepath = getExternalFilesDir(null)+"/";

        // The dialog is dismissed only in MyTask.onPostExecute, so it covers the whole unzip or
        // update run.
        pd = new ProgressDialog(this);
        pd.setTitle("Please wait.");
        pd.setMessage("Unzipping or update base.");
        pd.show();

        // Runs on a background thread, while the buttons below are wired at once on the main
        // thread.
        mt = new MyTask();
        mt.execute();

        //Находим кнопки
        BtnSet = (Button) findViewById(R.id.BtnSet);
        BtnSet.setOnClickListener(this);
        BtnYear = (Button) findViewById(R.id.BtnYear);
        BtnYear.setOnClickListener(this);
        BtnName = (Button) findViewById(R.id.BtnName);
        BtnName.setOnClickListener(this);
        BtnSearch = (Button) findViewById(R.id.BtnSearch);
        BtnSearch.setOnClickListener(this);
        BtnAudio = (Button) findViewById(R.id.BtnAudio);
        BtnAudio.setOnClickListener(this);

    }

    /**
     * Each of the five buttons opens its own screen with the same reorder flag, so a screen
     * already in the stack is brought forward rather than created again.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnSet:
                Intent intent = new Intent(this, Settings.class);
                //Флаг - перенос уже открытой активити наверх
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.BtnYear:
                Intent intent2 = new Intent(this, ActivityYear.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent2);
                break;
            case R.id.BtnName:
                Intent intent3 = new Intent(this, ActivityName.class);
                intent3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent3);
                break;
            case R.id.BtnSearch:
                Intent intent4 = new Intent(this, Search.class);
                intent4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent4);
                break;
            case R.id.BtnAudio:
                Intent intent5 = new Intent(this, Audio.class);
                intent5.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent5);
                break;
            default:
                break;
        }
    }

    //Распаковка базы
    public void unzip(){
        //Проверка доступности карты памяти или нет
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //Выводит в лог сообщение о том что карта не доступна, то есть не примонтирована
            Log.d("MyLog", "SD-карта не доступна: " + Environment.getExternalStorageState());
        } else {
            // The archive is copied out of the APK assets first because ZipFile reads from a file
            // path, not from an asset stream.
            copyAssets();
            //Путь к архиву базы в папке задачи
            String pathToZipFile = getExternalFilesDir(null)+"/bss.zip";
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                //Выводит в лог сообщение о том что карта не доступна, то есть не примонтирована
                Log.d("myLog", "SD-карта не доступна: " + Environment.getExternalStorageState());
            }
            else
            {
                try  {
                    //Распаковывает файл
                    ZipFile zipFile = new ZipFile(pathToZipFile);
                    // Extracts into the same directory the archive was copied to, which is where
                    // DBHelper and the task look for bss_main_ru.sqlite.
                    zipFile.extractAll(Values.basepath);
                } catch (ZipException e) {
                    // A failed extraction is only logged, and the caller still goes on to store
                    // update number 0.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the asset bss.zip into the app's external files directory, replacing any earlier copy
     * with the same name. A failure is logged and not passed on, so unzip still tries to open the
     * archive.
     */
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        String filename = "bss.zip";

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            File outFile = new File(getExternalFilesDir(null), filename);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch(IOException e) {
            Log.e("tag", "Failed to copy asset file: " + filename, e);
        }
    }

    /**
     * Copies in 1024-byte chunks and writes only the count actually read, so a last partial chunk
     * of, say, 300 bytes writes 300 bytes. The streams are not closed here; copyAssets closes
     * them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Opens the extracted database file at schema version 1. onCreate only logs, so the quotes and
     * paragraphs tables that the task writes to are not created here and come from the extracted
     * file.
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, Values.basepath +"bss_main_ru.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "--- onCreate database ---");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    class MyTask extends AsyncTask <Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(LOG_TAG, "begin");

        }

        @Override
        protected Void doInBackground(Void... unused) {

            getExternalFilesDir(null);



            Log.d(LOG_TAG, Values.basepath);

            // The presence of the database file picks the path: update from the network if it
            // exists, first-time unzip if it does not.
            File file = new File(getExternalFilesDir(null) + "/bss_main_ru.sqlite");
            if (file.exists() == true) {

                dbHelper = new DBHelper(getApplicationContext());
                Log.d(LOG_TAG, " внутри онапд");

                // One ContentValues is reused for every file. Each key is overwritten as that
                // file's header lines are read.
                ContentValues cv = new ContentValues();

                Log.d(LOG_TAG, "do in bg1");

                // подключаемся к БД
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Each file fetched in this run is committed once it is read whole; a file cut
                // off partway is rolled back.
                db.beginTransaction();

                sPref = getPreferences(MODE_PRIVATE);
                String update = sPref.getString("update", "");
                // Count holds the number of the last file loaded. It is incremented before each
                // fetch, so a stored "3" makes the first request file 4.
                int Count;

                //Устанавливаем номер апдейта, если пустое - значит 0
                if (update.equals("")) {
                    Count = 0;
                } else {
                    Count = Integer.parseInt(update);
                }
                Log.d(LOG_TAG, "Update =  = == = = = " + Count);

                //Бесконечный цикл - сначала чекаем последнего
                while (true) {
                    Count++;
                    //Чекаем обновления, если нет - выходим из бесконечного цикла, если есть - проходимся
                    //по всем файлам, парсим и заносим в базу
                    try {
                        // The file number is part of the URL. A number with no file behind it
                        // throws an IOException, which ends the loop in the catch below.
                        URL url = new URL("https://sermons.example/search26/en_"+Count+".txt");
                        InputStream stream = url.openStream();
                        BufferedReader in;
                        in = new BufferedReader(new InputStreamReader(stream, "Unicode"));
                        String inputLine;
                        int St = 0;

                        // Keeps the screen in portrait while loading.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        // Проверяем
                        Log.d(LOG_TAG, "do in bg2");

                        //St - Счетчик
                        St = 0;

                        //Первое значение - счетчик строк - то есть St
                        //Читаем в цикле - заносим в базу дату название и т.д.
                        while ((inputLine = in.readLine()) != null) {

                            if (St < 7){
                            switch (St) {
                                case 0:
                                    //Дата
                                    Date = inputLine;

                                    // A leading "R" marks a file that replaces earlier data. The
                                    // stored date drops that letter, so "R123" is stored as "123".
                                    // The date line must not be empty, since substring(0, 1) needs
                                    // at least one character.
                                    if (Date.substring(0, 1).equals("R")) DateIns = Date.substring(1, Date.length());
                                    else DateIns = Date;

                                    cv.put("date", DateIns);

                                    //Проверка
                                    Log.d(LOG_TAG, "Date = " + Date+ " Name = " + Count);
                                    break;
                                case 1:
                                    //Имя
                                    cv.put("name", inputLine);

                                    //Проверка
                                    Log.d(LOG_TAG, inputLine + " Name = " + Count);
                                    break;
                                case 2:
                                    //В базу
                                    cv.put("translator", inputLine);
                                    break;
                                case 3:
                                    //В базу
                                    cv.put("pdf", inputLine);
                                    break;
                                case 4:
                                    //В базу
                                    cv.put("mp3", inputLine);
                                    break;
                                case 5:
                                    //В базу
                                    cv.put("length", inputLine);
                                    break;
                                case 6:
                                    //В базу
                                    cv.put("place", inputLine);
                                    // The uid comes from the file number, so file 5 gives uid
                                    // 1005.
                                    cv.put("uid", 1000 + Count);

                                    // For a replacing file, quote rows are deleted under both the
                                    // bare date and the R-prefixed date before the new row is
                                    // inserted under the bare date. This prevents a second copy of
                                    // the same date.
                                    if (Date.substring(0, 1).equals("R"))
                                    {
                                        //Удаляем дубли
                                        db.delete("quotes", "date = ?", new String[]{Date.substring(1, Date.length())});
                                        db.delete("quotes", "date = ?", new String[]{Date});
                                        Log.d(LOG_TAG, "REeeeeeererererrerererererrerereplllllllaaaacceeee ");
                                    }

                                    // вставляем запись
                                    db.insert("quotes", null, cv);

                                    //Проверка
                                    Log.d(LOG_TAG, "Date = " + Date+ " Name = " + Count);
                                    break;
                            }
                            }
                            if (St > 6) {
                                ContentValues cv2 = new ContentValues();
                                cv2.put("date", DateIns);
                                //В цикле ловим абзацы
                                //Ищем первый пробел - делим строку: сначала ид, потом весь остальной текст
                                String[] strok = inputLine.split(" ");
                                String id = strok[0];
                                String text = inputLine.substring(id.length());
                                cv2.put("id", id);
                                cv2.put("text", text);

                                // Old paragraphs for a replacing file are deleted only once, at
                                // the first paragraph line, so that later lines of the same file
                                // are not wiped.
                                if (Date.substring(0, 1).equals("R") && St == 7)
                                {
                                    //Удаляем дубли
                                    db.delete("paragraphs", "date = ?", new String[]{Date.substring(1, Date.length())});
                                    db.delete("paragraphs", "date = ?", new String[]{Date});
                                    Log.d(LOG_TAG, "REeeeeeererererrerererererrerereplllllllaaaacceeee ");
                                }

                                //Проверка
                                Log.d(LOG_TAG, "id = " + id + " text = " + text);

                                // вставляем запись
                                db.insert("paragraphs", null, cv2);


                            }
                            St++;
                        }
                        in.close();
                        // A new transaction is opened straight after the commit, so the next
                        // file's rows can be rolled back without touching this one.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.beginTransaction();
                        Log.d(LOG_TAG, " " + Count);
                        // Stops after file 1000 at the latest, and 1000 is then the value saved.
                        if (Count >= 1000) break;
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "error parse");
                        // A missing file ends the loop. The number is stepped back so the stored
                        // value is the last one tried: with stored 3, if 4 and 5 load and 6 fails,
                        // 5 is saved. An error partway through a file saves the same value, and
                        // rows inserted before it are rolled back, so the file is fetched again.
                        db.endTransaction();
                        db.beginTransaction();
                        Count--;
                        break;
                    }
                }

                // The update number lives in this activity's own preferences, under "update",
                // which are read again at the top of the next run.
                sPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = sPref.edit();
                editor.putString("update", String.valueOf(Count));
                editor.commit();

                // Closes the transaction left open by the last begin in the loop or in the catch.
                // It has no rows of its own, since each file was already committed or rolled back.
                db.setTransactionSuccessful();
                db.endTransaction();
                Log.d(LOG_TAG, "do in bg3" + Date);
                // The helper is created only on this branch, and it is closed once the update run
                // is done.
                dbHelper.close();
                Log.d(LOG_TAG, "do in bg3" + Date);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                unzip();
                Log.d(LOG_TAG, "unzip");
                sPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = sPref.edit();
                // Storing "0" makes the next start, which finds the extracted database, begin
                // fetching from file 1.
                editor.putString("update", "0");
                editor.commit();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            Log.d(LOG_TAG, "end");
            // Runs on the main thread after doInBackground returns on either branch. This is what
            // releases the dialog shown in onCreate.
            pd.dismiss();
        }
    }

    public void onUpdate(){

    }
}
