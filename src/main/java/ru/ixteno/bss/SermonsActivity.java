/*
 * Shows one sermon's paragraphs in a list and can stream its audio. onCreate reads the Date, Name
 * and Ide intent extras. It runs three DB queries: one for the starting rowid, one for the list
 * position of the paragraph whose id equals Ide, and one for the audio file name. It then starts a
 * loader whose background query reads the static DateSermons and rowidstart set just before.
 * Tapping a paragraph copies it to the clipboard. The resume button builds a MediaPlayer on first
 * use, and a self-reposting runnable keeps the seekbar and time labels in step with it.
 */
package ru.ixteno.bss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SermonsActivity extends FragmentActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    final String LOG_TAG = "myLogs";

    SeekBar progressControl;
    AudioManager am;

    int[] colors = new int[2];

    int finalTime = 0;
    private final android.os.Handler handler = new android.os.Handler();
    private TextView tx1, tx2;
    private TextView tx3;

    DB db;

    /**
     * Static so the static MyCursorLoader can read it in loadInBackground; it holds the date from
     * the most recent onCreate.
     */
    static String DateSermons;
    String NameSermons, Ide;
    TextView nameView;
    ListView lvMain;
    SimpleCursorAdapter scAdapter;

    /**
     * Item id of the single context-menu entry, matched again in onContextItemSelected.
     */
    private static final int CM_COPY_ID = 1;

    MediaPlayer mediaPlayer;
    int PlayerCreate;

    /**
     * Zero-based row index, in the order of the id query, of the paragraph whose id equals Ide;
     * stays 0 when no row matches.
     */
    int posId = 0;

    /**
     * Empty until readAudio finds a non-dash mp3 value, which it then prefixes with the server
     * base path.
     */
    String DATA_HTTP = "";

    /**
     * 1 when the sermon has audio and 0 when the stored name is a dash; it decides the player
     * panel's visibility.
     */
    int mp3 = 0;

    ClipboardManager clipboardManager;
    ClipData clipData;


    private Handler mSeekbarUpdateHandler = new Handler();
    /**
     * Reposts itself every 50 ms while a player exists. Once releaseMP sets mediaPlayer to null,
     * setMax throws before the repost, and the catch lets the loop end quietly.
     */
    private Runnable mUpdateSeekbar = new Runnable() {
        @Override
        public void run() {
            try {
                progressControl.setMax(mediaPlayer.getDuration());
                progressControl.setProgress(mediaPlayer.getCurrentPosition());
                mSeekbarUpdateHandler.postDelayed(this, 50);
                finalTime = mediaPlayer.getDuration();
                // Minutes, then leftover seconds without zero padding: for 125000 ms, toMinutes
                // gives 2 and toSeconds gives 125 - 120 = 5, so the label reads 2:5.
                tx2.setText(String.format("%d:%d",
                        TimeUnit.MILLISECONDS.toMinutes(finalTime),
                        TimeUnit.MILLISECONDS.toSeconds(finalTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalTime))));
                int segment = mediaPlayer.getCurrentPosition();
                tx1.setText(String.format("%d:%d",
                        TimeUnit.MILLISECONDS.toMinutes(segment),
                        TimeUnit.MILLISECONDS.toSeconds(segment) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(segment))));
            } catch (NullPointerException e) {
            }
        }
    };

    /**
     * Rowid of the first paragraph with the current date, passed with DateSermons to getSermData;
     * it keeps its old value if the query returns no row.
     */
    static int rowidstart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sermons);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        db = new DB(this);
        db.open();

        Intent intent = getIntent();
        DateSermons = intent.getStringExtra("Date");
        NameSermons = intent.getStringExtra("Name");
        Ide = intent.getStringExtra("Ide");
        // Must run before initLoader, since the loader's background query reads rowidstart.
        final Cursor c2 = db.search("select rowid as _id from paragraphs where date = ? limit 1", new String[]{DateSermons});
        readRowidStart(c2);
        c2.close();

        nameView = (TextView) findViewById(R.id.sermonsName);
        nameView.setText(NameSermons);

        String[] from = new String[]{"id", "text"};
        int[] to = new int[]{R.id.idPar, R.id.sermonsPar};
        scAdapter = new SimpleCursorAdapter(this, R.layout.sermons_item, null, from, to, 0);
        lvMain = (ListView) findViewById(R.id.lvMain);
        lvMain.setAdapter(scAdapter);

        // An empty Ide means no paragraph was requested, so position lookup and scrolling are
        // skipped.
        if (!Ide.equals("")) {
            final Cursor c = db.search("select id from paragraphs where date = ? ", new String[]{DateSermons});
            findIdePosition(c);
            c.close();
        }

        // Only the first quotes row for the date is used; its mp3 column drives the player panel
        // and the stream address.
        final Cursor c1 = db.search("select mp3 from quotes where date = ? limit 1", new String[]{DateSermons});
        readAudio(c1);
        c1.close();

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        tx1 = (TextView) findViewById(R.id.tx1);
        tx2 = (TextView) findViewById(R.id.tx2);
        progressControl = (SeekBar) findViewById(R.id.progressControl);
        // Returning false lets the SeekBar still handle the touch itself, so the thumb moves as
        // well as the player seeking.
        progressControl.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                return false;
            }
        });

        // The adapter was built with a null cursor; rows appear once this loader delivers its
        // cursor to onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);

        lvMain.setOnItemClickListener(new ListView.OnItemClickListener() {// копирование текста в CLIPBOARD
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {
                TextView parContent = (TextView) itemClicked.findViewById(R.id.sermonsPar);
                // The clipboard text is number, space, text, then the sermon name in brackets: id
                // 12, text Amen and name X give 12 Amen(X).
                String str = ((TextView) itemClicked.findViewById(R.id.idPar)).getText().toString()
                        + " " + parContent.getText().toString();
                String searchString1 = parContent.getText().toString();
                String replacementString = "б";
                searchString1.replaceAll(replacementString, "<font color=\"" + "#145A14" + "\">" + replacementString + "</font>");

                clipData = ClipData.newPlainText("text", (str + "(" + NameSermons + ")"));
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getApplicationContext(), "Text Copied ", Toast.LENGTH_SHORT).show();
            }
        });

        if (!Ide.equals(""))  {
            // The posted runnable runs after the current layout pass, repeating the selection once
            // the list can act on it; the calls below apply it immediately as well.
            lvMain.post(new Runnable() {
                @Override
                public void run() {
                    lvMain.requestFocusFromTouch();
                    lvMain.setSelection(posId);
                }
            });
            lvMain.setSelection(posId);
            lvMain.smoothScrollToPosition(posId);
            lvMain.setSelection(posId);

            lvMain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemClicked, int position, long id) {
                    TextView parContent1 = (TextView) itemClicked.findViewById(R.id.sermonsPar);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }


    /**
     * Walks every row of the id query, counting from 0, and stores the index of a matching id;
     * with duplicates the last match wins. For ids 1, 2, 3 and Ide 3, posId becomes 2.
     */
    private void findIdePosition(Cursor c) {
        if (c != null) {
            if (c.moveToFirst()) {
                int ind=0;
                do {
                    String id = c.getString(c.getColumnIndex("id"));
                    if (Ide.equals(id)) {
                        posId = ind;
                    }
                    ind++;
                } while (c.moveToNext());
            }
        } else
            Log.d(LOG_TAG, "Cursor is null");
    }

    /**
     * With a null cursor it logs and shows a long toast; with an empty cursor it leaves rowidstart
     * unchanged.
     */
    private void readRowidStart(Cursor c) {
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    rowidstart = c.getInt(c.getColumnIndex("_id"));
                } while (c.moveToNext());
            }
        } else {
            Log.d(LOG_TAG, "Cursor is null");
            Toast.makeText(getApplicationContext(), "Ничего не найдено или пустой запрос.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets DATA_HTTP, the mp3 flag and the mPlayer panel's visibility from each row, so the last
     * row decides them; with no row, none of them change.
     */
    private void readAudio(Cursor c) {
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    DATA_HTTP = c.getString(c.getColumnIndex("mp3"));
                    // A single dash in the mp3 column marks a sermon without audio.
                    if (DATA_HTTP.equals("-")) {
                        mp3 = 0;
                    } else {
                        mp3 = 1;
                        DATA_HTTP = "http://audio.example/mp3/" + DATA_HTTP;
                    }

                    if (mp3 == 1) {
                        (findViewById(R.id.mPlayer)).setVisibility(View.VISIBLE);
                    } else {
                        (findViewById(R.id.mPlayer)).setVisibility(View.INVISIBLE);
                    }
                } while (c.moveToNext());
            }
        } else {
            Log.d(LOG_TAG, "Cursor is null");
            Toast.makeText(getApplicationContext(), "Ничего не найдено или пустой запрос.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds one copy entry with id CM_COPY_ID.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_COPY_ID, 0, R.string.copy_record);
    }

    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_COPY_ID) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Seeks only while playing, to the bar's progress in milliseconds, since the runnable sets the
     * bar's max to the track duration.
     */
    private void seekChange(View v) {
        if (mediaPlayer.isPlaying()) {
            SeekBar sb = (SeekBar) v;
            mediaPlayer.seekTo(sb.getProgress());
        }
    }

    /**
     * Nulls the field after release, so later null checks and the seekbar runnable treat the
     * player as gone.
     */
    private void releaseMP() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnResume:
                // PlayerCreate 0 means no player has been built yet. The first press creates and
                // prepares one, which onPrepared starts; later presses only resume it and restart
                // the seekbar loop.
                if (PlayerCreate == 0) {
                    // Clears any earlier player before building a new one.
                    releaseMP();
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(DATA_HTTP);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(this);
                    // Preparation of the remote stream is asynchronous; onPrepared starts playback
                    // when it completes.
                    mediaPlayer.prepareAsync();
                    PlayerCreate = 1;
                    findViewById(R.id.progressControl).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnPause).setVisibility(View.VISIBLE);
                } else {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
                }
                break;
            // Pausing leaves the seekbar loop running, so the labels keep showing the stopped
            // position.
            case R.id.btnPause:
                mediaPlayer.pause();
                break;
            case R.id.BtnName:
                break;
        }
    }

    /**
     * Closes the connection opened in onCreate.
     */
    protected void onPause() {
        super.onPause();
        db.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
        return new MyCursorLoader(this, db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the loaded cursor to the adapter; swapCursor returns the old cursor rather than
        // closing it.
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback and the seekbar loop once asynchronous preparation finishes.
        mp.start();
        mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
    }

    /**
     * Static, so it holds no activity reference; it gets the DB through its constructor and the
     * query keys from the activity's static fields.
     */
    static class MyCursorLoader extends CursorLoader {
        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs off the main thread, reading whatever DateSermons and rowidstart hold at that
            // moment.
            return db.getSermData(DateSermons, rowidstart);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here also stops the seekbar loop on its next run.
        releaseMP();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }
}
