/*
 * A language picker that saves one language record and then loads the shop. Submitting a choice
 * replaces the stored language record with the picked value and calls activity.loadShop(). When
 * the view is built, the matching radio button is checked from activity.selectedLanguage.
 * START_FLAG picks the header mode: set, it hides header and footer; unset, it shows the back
 * header. onDetach puts the menu header back.
 */
package com.beltator.marathibalgeete.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beltator.marathibalgeete.FragmentMeta;
import com.beltator.marathibalgeete.MainActivity;
import com.beltator.marathibalgeete.R;
import com.beltator.marathibalgeete.interfaces.ZCFragmentLifecycle;
import com.beltator.marathibalgeete.interfaces.ZCRunnable;

import java.util.HashMap;

public class FragmentSectionLanguages extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable{
    
    RadioButton radioEnglish;
    RadioButton radioMarathi;
    TextView butSubmit;
    
    Boolean RUN_FLAG = false;
    public Boolean START_FLAG = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v, activity and dbC come from FragmentMeta; every step below reads v, so it must be
        // inflated first.
        v = inflater.inflate(R.layout.fragment_section_languages, container, false);
        
        activity.hideTabs();
        storeClassVariables();
        // Must run before initUIListeners and formatUI, which both dereference the radio buttons
        // and butSubmit.
        initUIHandles();
        initUIListeners();
        formatUI();
        
        return v;
    }

    @Override
    public void storeClassVariables() {
        
    }

    @Override
    public void initUIHandles() {
        radioEnglish = (RadioButton)v.findViewById(R.id.radio_english);
        radioMarathi = (RadioButton)v.findViewById(R.id.radio_marathi);
        
        butSubmit = (TextView)v.findViewById(R.id.but_submit);
    }

    @Override
    public void initUIListeners() {
        butSubmit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // If neither button is checked, lang stays empty and that empty title is still
                // saved.
                String lang = "";
                
                if(radioEnglish.isChecked())
                    lang = MainActivity.LANG_ENG;
                else if(radioMarathi.isChecked())
                    lang = MainActivity.LANG_OTHER;
                
                final HashMap<String, String> mapLanguage = new HashMap<String, String>();
                mapLanguage.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LANGUAGE);
                
                // With dbC null or closed nothing is saved and loadShop isn't called, so the tap
                // has no effect.
                if(dbC != null && dbC.isOpen()){
                    
                    dbC.isAvailale();
                    
                    // The same map is first the delete condition, holding only the type; the title
                    // is added after, so the insert carries both type and title.
                    dbC.deleteRecord(mapLanguage);
                    
                    mapLanguage.put(MainActivity.DB_COL_TITLE, lang);
                    
                    dbC.insertRecord(mapLanguage);
                    
                    activity.loadShop();
                }
            }
        });
    }

    @Override
    public void formatUI() {
        activity.rlLoading.setVisibility(View.GONE);
        
        // START_FLAG is read only here, so it must be set before the view is created.
        if(START_FLAG)
            activity.hideHeaderFooter();
        else
            activity.setHeadBack();
        
        // A null or unrecognised selectedLanguage leaves both buttons unchecked.
        if(activity.selectedLanguage != null){
            if(activity.selectedLanguage.equals(MainActivity.LANG_ENG))
                radioEnglish.setChecked(true);
            else if(activity.selectedLanguage.equals(MainActivity.LANG_OTHER))
                radioMarathi.setChecked(true);
        }
    }

    @Override
    public void run() {
        
    }

    @Override
    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        // Undoes the header change made in formatUI.
        activity.setHeadMenu();
    }
}
