/*
 * Builds the list of countries and their calling codes from libphonenumber's PhoneNumberUtil, and
 * finds the device's country through the TelephonyManager. getCountries turns each supported
 * region into a Country through getCountryByIso and sorts the result by display name.
 * getDefaultCountryIso gives an upper-case region code that a caller can pass to getCountryByIso.
 * One instance per process holds the application context, so the first caller's application serves
 * every later call.
 */
package com.dravira.ASMMobile.Utils.CountryCode;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The countries with their dial prefixes (from libphonenumber), and the device's country.
 */
public class CountryMaster {
    /**
     * Created on the first getInstance call and kept for the process, so a context passed on a
     * later call is ignored.
     */
    private static CountryMaster mInstance;
    private final Context context;
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static class Country {
        public final String mDialPrefix;
        public final String mName;

        Country(String dialPrefix, String name) {
            mDialPrefix = dialPrefix;
            mName = name;
        }
    }

    private CountryMaster(Context context) {
        // Only the application context is kept, because this instance outlives whatever component
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized CountryMaster getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CountryMaster(context);
        }
        return mInstance;
    }

    /**
     * The SIM's country, else the network's, in upper case; empty when neither is known.
     */
    public String getDefaultCountryIso() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String iso = tm.getSimCountryIso();
        // An empty or null SIM value falls back to the network's; for example, SIM "hk" with
        // network "cn" gives "HK".
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getNetworkCountryIso();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.ROOT);
    }

    public Country getCountryByIso(String iso) {
        // Upper-cased because libphonenumber's region codes are upper case. For "hk" the prefix is
        // "852", with no plus sign, and the name is the default locale's display name for HK. A
        // region libphonenumber does not know gives the prefix "0".
        String region = iso.toUpperCase(Locale.ROOT);
        return new Country(String.valueOf(phoneNumberUtil.getCountryCodeForRegion(region)),
                new Locale("", region).getDisplayCountry());
    }

    /**
     * Every country libphonenumber knows, by name.
     */
    public List<Country> getCountries() {
        List<Country> countries = new ArrayList<>();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            countries.add(getCountryByIso(region));
        }
        // String.compareTo orders by char value, not by the locale's collation, so accented or
        // lower-case initials sort after plain upper-case ones.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country o1, Country o2) {
                return o1.mName.compareTo(o2.mName);
            }
        });
        return countries;
    }
}
