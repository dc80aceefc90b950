/*
 * Search form that gathers the query text and one of four search modes, then opens SermonsSearch
 * with both values as extras. Each radio button is mapped to a mode number from 0 to 3. A checkbox
 * mirrors the "dubl" flag kept in the app's default shared preferences and writes every change
 * back at once.
 */
package ru.ixteno.bss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

public class Search extends AppCompatActivity implements View.OnClickListener{

    ImageButton StartSearch;
    EditText SearchText;
    CheckBox chb;

    final String LOG_TAG = "myLogs";

    SharedPreferences sp;

    /**
     * This flag is static, so every instance shares it. It is refreshed from preferences each time
     * this screen is created.
     */
    static Boolean dubl;

    //Значение поиска
    int SearchOption = 0;

    //Представляем свитчи из вью на обычные значения
    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        // S1 to S4 map to 0 to 3. Until a radio button is clicked, SearchOption keeps its initial
        // 0.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //Радио группа 1
                case R.id.S1:
                    SearchOption = 0;
                    break;
                case R.id.S2:
                    SearchOption = 1;
                    break;
                case R.id.S3:
                    SearchOption = 2;
                    break;
                case R.id.S4:
                    SearchOption = 3;
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getSupportActionBar().hide();

        SearchText = (EditText) findViewById(R.id.SearchText);

        StartSearch = (ImageButton) findViewById(R.id.StartSearch);
        StartSearch.setOnClickListener(this);

        //Вешаем обработчики на нужные вью
        ((RadioButton) findViewById(R.id.S1)).setOnClickListener(radioButtonClickListener);
        ((RadioButton) findViewById(R.id.S2)).setOnClickListener(radioButtonClickListener);
        ((RadioButton) findViewById(R.id.S3)).setOnClickListener(radioButtonClickListener);
        ((RadioButton) findViewById(R.id.S4)).setOnClickListener(radioButtonClickListener);

        Log.d(LOG_TAG, "переменная дист = "+ Values.Dist);
        // These are the app-wide default preferences. The stored "update" number in MainActivity
        // lives in that activity's own preferences instead.
        sp = PreferenceManager.getDefaultSharedPreferences( this );
        dubl = sp.getBoolean("dubl",false);

        chb = (CheckBox)findViewById(R.id.DoubleBox);
        if (dubl)
            chb.setChecked(true);
        else chb.setChecked(false);


        // The listener is attached only after the box has been set from the stored value, so that
        // restoring the state does not trigger a write back.
        chb.setOnCheckedChangeListener(myCheckChangeList);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.StartSearch) {
            // The extras are read by SermonsSearch under the keys "SearchText" and "SearchOption".
            // The mode is sent as an int from 0 to 3.
            Intent intent = new Intent(this, SermonsSearch.class);
            intent.putExtra("SearchText", SearchText.getText().toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("SearchOption", SearchOption);
            startActivity(intent);
        }
    }

    CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // При нажатии на кнопку заносим в префы дабл
            SharedPreferences.Editor editor = sp.edit();
            // commit writes synchronously, so the value is stored before the listener returns.
            editor.putBoolean("dubl", isChecked);
            editor.commit();
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        // переопределенный метод
    }
}
