/*
 * Lets the user pick a country dial code. onCreate turns CountryMaster's countries into "Name
 * (+prefix)" rows for a plain list. A tap returns RESULT_OK with the tapped country's "+prefix"
 * and closes the screen.
 */
package com.dravira.ASMMobile.Utils.CountryCode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravira.ASMMobile.Activity.BaseActivity;
import com.dravira.ASMMobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries with their dial prefixes; picking one returns extra `code`, e.g. "+852".
 */
public class CountryCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);
        setHeader(getString(R.string.app_title_country_code), true, null);

        // Final so the click listener can read it. The rows are built in the same order, so a list
        // position indexes both this list and the rows.
        final List<CountryMaster.Country> countries = CountryMaster.getInstance(this).getCountries();
        List<String> rows = new ArrayList<>();
        for (CountryMaster.Country country : countries) {
            rows.add(country.mName + " (+" + country.mDialPrefix + ")");
        }
        ListView lv_country_code = findViewById(R.id.lv_country_code);
        lv_country_code.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        lv_country_code.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The "+" is added here just as it is in the row text, so a prefix of 852 comes
                // back as "+852".
                result.putExtra("code", "+" + countries.get(position).mDialPrefix);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
