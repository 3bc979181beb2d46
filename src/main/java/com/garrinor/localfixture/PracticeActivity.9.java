package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    private String language;
    private String guideSection;
    private String guideEntryId;
    private volatile JSONObject pack;
    private JSONObject local;
    private JSONObject guideContent;
    private LinearLayout content;

    private void guideCard(String title,String summary,int icon,int slim,Runnable tap){
        LinearLayout row=new LinearLayout(this);
        row.setMinimumHeight(dp(slim));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13),dp(8),dp(13),dp(8));
        // Rows without a tap action get a plain surface, with no caret and no click listener.
        row.setBackground(tap==null?surface(-264727,13,-1910327):pressable(-264727,13,-1910327));
        ImageView image=new ImageView(this);
        image.setImageDrawable(icon(icon,26,-7772382));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image,new LinearLayout.LayoutParams(dp(32),dp(32)));
        LinearLayout text=vertical(); text.setPadding(dp(10),0,dp(7),0);
        TextView name=text(title,17); name.setTypeface(Typeface.DEFAULT_BOLD); name.setPadding(0,0,0,0); text.addView(name);
        // An empty summary leaves the row with only its title.
        if(!summary.isEmpty()){
            TextView line=text(summary,15); line.setTextColor(-11378087); line.setPadding(0,dp(3),0,0); text.addView(line);
        }
        row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        if(tap!=null){
            ImageView right=new ImageView(this); right.setImageDrawable(icon(R.drawable.practice_caret_right,13,-7772382)); right.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(right,new LinearLayout.LayoutParams(dp(15),dp(15)));
            row.setOnClickListener(v->tap.run()); row.setFocusable(true);
        }
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin=dp(10); content.addView(row,params);
    }

    private JSONArray guideEntries(String section){
        if(guideContent==null){
            // The asset is read once and cached. On a read or parse failure an empty object is
            // cached instead, so later renders do not retry the file.
            try(InputStream input=getAssets().open("practice-guide.json")){ guideContent=new JSONObject(new String(readBytes(input,262144),StandardCharsets.UTF_8)); }
            catch(IOException | JSONException ignored){ guideContent=new JSONObject(); }
        }
        return array(guideContent,section);
    }

    // Entries hold English, Simplified and Traditional Chinese text at indexes 0, 1 and 2.
    private String guideText(JSONArray values){
        // Returning an empty string for a missing array lets callers test the result with
        // isEmpty().
        if(values==null) return "";
        // Any language other than zh-CN or zh-TW reads index 0. A missing index yields an empty
        // string.
        return values.optString("zh-CN".equals(language)?1:"zh-TW".equals(language)?2:0);
    }

    private int guideIcon(JSONObject item){
        switch(item.optString("icon")){ case "drop": return R.drawable.theme_drop; case "leaf": return R.drawable.practice_leaf; case "movement": return R.drawable.practice_open_arms; case "stillness": return R.drawable.practice_seated_sacred; default: return R.drawable.practice_flower_lotus; }
    }

    private void guideRows(String section,boolean detail){
        JSONArray entries=guideEntries(section);
        for(int i=0;i<entries.length();i++){
            JSONObject entry=entries.optJSONObject(i);
            if(entry==null) continue;
            // Tapping a row records the section and entry id. guideDetail later uses them to look
            // the entry up again.
            guideCard(guideText(entry.optJSONArray("title")),guideText(entry.optJSONArray("summary")),guideIcon(entry),58,detail?()->{guideSection=section;guideEntryId=entry.optString("id");open("guide-detail");}:null);
        }
    }

    private void guideAbout(){
        hero("today-hero.jpg",pathName("daily-original-vow-practice"),t("Rely on the Original Vow as you cultivate the mind and help others.","以地藏菩萨本愿为依止，在日常中修心、修行、利他济世。","以地藏菩薩本願為依止，在日常中修心、修行、利他濟世。"),170,true);
        sectionTitle(t("Overview","法门概览","法門概覽")); guideRows("questions",false);
        sectionTitle(t("Four essentials","四大核心","四大核心")); guideRows("essentials",true);
        action(t("Begin the complete practice","开始完整修持","開始完整修持"),true,()->begin("daily-original-vow-practice"));
    }

    private void guideMovement(){
        hero("movement-stream-valley.webp",t("Movement practice","动功修持","動功修持"),t("Begin with abiding and allow the body to unfold naturally.","以安住为本，四展自然展开。","以安住為本，四展自然展開。"),155,false);
        sectionTitle(t("Principles","三大原则","三大原則")); guideRows("principles",false);
        action(t("Begin mindful movement","开始动功安住","開始動功安住"),true,()->open("movement"));
    }

    private void guideLessons(){
        hero("practice-guide-hero.jpg",t("Six lessons for beginners","初学六讲","初學六講"),t("Learn Ksitigarbha\u2019s Original Vow and build a foundation for your practice.","系统了解地藏菩萨本愿法门，建立修持基础。","系統了解地藏菩薩本願法門，建立修持基礎。"),155,true);
        guideRows("lessons",true);
    }

    private void guideDetail(){
        JSONObject item=guideSection!=null&&guideEntryId!=null?find(guideEntries(guideSection),guideEntryId):null;
        // If the chosen entry cannot be found, this falls back to the parent page: essentials goes
        // to the about page, and anything else (including no section) goes to the lessons page.
        if(item==null){if("essentials".equals(guideSection)) guideAbout(); else guideLessons(); return;}
        heading(guideText(item.optJSONArray("title")),true); detail(guideText(item.optJSONArray("summary")));
        JSONArray body=array(item,"body"); for(int i=0;i<body.length();i++) detail(guideText(body.optJSONArray(i)));
    }

    private void practiceGuide(){
        heading(t("Practice guide","修持导览","修持導覽"),true); menuRow(pathName("read-a-passage"),null,R.drawable.practice_book_open,this::openPassageEntry); menuRow(pathName("sacred-image-contemplation"),null,R.drawable.practice_flower_lotus,()->open("contemplation")); menuRow(pathName("mindful-movement"),null,R.drawable.practice_clock,()->open("movement")); menuRow(pathName("practice-in-the-moment"),null,R.drawable.practice_record,()->open("situation")); menuRow(t("Vow & Dedication","发愿回向","發願回向"),null,R.drawable.practice_star,()->open("vow-dedication")); menuRow(t("Ksitigarbha Divination","地藏占察","地藏占察"),null,R.drawable.practice_divination_wheel,()->open("divination"));
    }

    private void begin(String item){
        // An existing draft always wins. begin opens the current session whatever item was
        // requested and never replaces an unfinished practice.
        if(draft()!=null){open("session");return;}
        JSONArray sourceItems=array(pack,"items"); JSONArray variants=new JSONArray();
        // Every pack item with this id and at least one step becomes a variant. They are stored in
        // the draft with the pack version, so the session reads its steps from the draft.
        for(int i=0;i<sourceItems.length();i++){ JSONObject candidate=sourceItems.optJSONObject(i); if(candidate!=null&&item.equals(candidate.optString("id"))&&array(candidate,"steps").length()>0) variants.put(candidate); }
        // The traditional practice sends the user to the classics tab when it has no usable steps.
        // Any other item shows an error dialog.
        if(variants.length()==0){ if("traditional-ksitigarbha-practice".equals(item)) select("classics"); else new AlertDialog.Builder(this).setMessage(t("The practice content is unavailable.","暂时无法读取修持内容。","暫時無法讀取修持內容。")).setPositiveButton(t("Close","关闭","關閉"),null).show(); return; }
        JSONObject next=copy(local); JSONObject draft=new JSONObject(); put(draft,"id",UUID.randomUUID().toString()); put(draft,"item",item); put(draft,"version",pack.optString("version")); put(draft,"variants",variants); put(draft,"step",0); put(next,"draft",draft);
        // The session opens only if the draft was saved. Otherwise render() redraws from the
        // stored state.
        if(save(next)) open("session"); else render();
    }

    private String stepTitle(String identifier,String fallback){
        switch(identifier){
            case "settle":return t("Abiding","安住","安住");
            case "read":return t("Read the sutra","读诵经典","讀誦經典");
            case "honor":return t("Pay respect","礼敬","禮敬");
            case "hold":return t("Recitation","总持","總持");
            case "recite":return t("Recite the name","称念圣号","稱念聖號");
            case "dedicate":return t("Dedication","回向","回向");
            case "daily-life":return t("Practice in daily life","行住坐卧","行住坐臥");
            default:return fallback;
        }
    }

    private void session(){
        JSONObject draft=draft(); if(draft==null){paths();return;}
        JSONObject item=entry(draft.optString("item"),array(draft,"variants")); if(item==null){paths();return;}
        // A position past the last step makes optJSONObject return null, which shows the concluded
        // screen. With 4 steps, moving on from step 3 stores step 4 and ends the session.
        JSONArray steps=array(item,"steps"); int position=draft.optInt("step"); JSONObject step=steps.optJSONObject(position);
        if(step==null){
            heading(t("Practice concluded","修持已结束","修持已結束"));
            if("daily-original-vow-practice".equals(draft.optString("item"))){detail(t("Begin, live, and return to the Original Vow.","起于本愿，行于本愿，归于本愿。","起於本願，行於本願，歸於本願。"));}
            detail(t("Save a record on this device if you want to keep it.","如想保留这次修持，可将记录存于本机。","如想保留這次修持，可將記錄存於本機。"));
            action(t("Save on this device","保存到本机","儲存至本機"),true,()->finishPractice(true));
            action(t("Finish without saving","结束，不保存","結束，不儲存"),false,()->finishPractice(false));
            return;
        }
        String identifier=step.optString("id"); heading(stepTitle(identifier,step.optString("heading"))); provenance(item);
        JSONArray lines=array(step,"lines"); for(int i=0;i<lines.length();i++) sourceLine(lines.optString(i),item.optString("locale"));
        // Guidance is shown only when it has a key that exactly matches the current language code.
        JSONObject guidance=step.optJSONObject("guidance"); if(guidance!=null&&guidance.has(language)) detail(guidance.optString(language));
        int total=step.optInt("repetitions"); int count=draft.optInt("count");
        if(total>0){
            CheckBox enabled=new CheckBox(this); enabled.setText(t("Optional counter","可选计数","可選計數")); enabled.setTextColor(-15124437); enabled.setChecked(draft.optBoolean("countEnabled")); enabled.setOnCheckedChangeListener((button,checked)->editDraft("countEnabled",checked)); content.addView(enabled);
            // The count is capped at total, and the button is disabled once it is reached. With
            // total 3 and count 3, Math.min(4,3) keeps 3.
            if(draft.optBoolean("countEnabled")){detail(count+" / "+total); action(t("Count one recitation","记一遍","記一遍"),false,()->editDraft("count",Math.min(count+1,total))).setEnabled(count<total);}
        }
        // The read and daily-life steps expect the user to leave and come back. Their forward
        // button reads "Return for dedication", even on the last step.
        boolean dedicationNext="daily-life".equals(identifier)||"read".equals(identifier);
        if(dedicationNext) detail(t("You can leave now and return when you are ready to dedicate.","可以先离开，回来后继续回向。","可以先離開，回來後繼續回向。"));
        if("read".equals(identifier)) action(t("Open Classics","打开经典","開啟經典"),false,()->select("classics"));
        action(dedicationNext?t("Return for dedication","事毕回向","事畢回向"):position+1==steps.length()?t("Conclude practice","结束修持","結束修持"):t("Continue","继续","繼續"),true,()->move(position+1));
        if(position>0) action(t("Previous step","上一步","上一步"),false,()->move(position-1));
        action(t("Pause and leave","暂离","暫離"),false,()->select("practice"));
        action(t("End this practice","结束这次修持","結束這次修持"),false,()->new AlertDialog.Builder(this).setMessage(t("End this practice without saving?","结束这次修持且不保存？","結束這次修持且不儲存？")).setNegativeButton(t("Cancel","取消","取消"),null).setPositiveButton(t("End practice","结束修持","結束修持"),(dialog,which)->finishPractice(false)).show());
    }

    /**
     * Every step change resets the counter, so each step counts its own repetitions from 0.
     */
    private void move(int next){JSONObject updated=copy(local);JSONObject draft=updated.optJSONObject("draft");if(draft==null)return;put(draft,"step",next);put(draft,"count",0);save(updated);render();}
    private void editDraft(String key,Object value){JSONObject updated=copy(local);JSONObject draft=updated.optJSONObject("draft");if(draft==null)return;put(draft,key,value);save(updated);render();}
    private void finishPractice(boolean keep){
        JSONObject updated=copy(local); JSONObject draft=updated.optJSONObject("draft"); if(draft==null) return;
        // A kept record stores only the draft id, item, pack version and a millisecond timestamp.
        // The step position and count are dropped.
        if(keep){JSONObject record=new JSONObject();put(record,"id",draft.optString("id"));put(record,"item",draft.optString("item"));put(record,"version",draft.optString("version"));put(record,"at",System.currentTimeMillis());JSONArray records=array(updated,"records");records.put(record);put(updated,"records",records);}
        // The draft is removed whether or not a record was kept. On a failed save the screen is
        // redrawn instead of leaving.
        updated.remove("draft"); if(save(updated)) select("practice"); else render();
    }
    private int archiveSymbol(String item){
        switch(item){
            case "sacred-image-contemplation":
            case "evening-dedication":
            case "vow-dedication":
            case "morning-vow":return R.drawable.practice_flower_lotus;
            case "read-a-passage":return R.drawable.practice_book_open;
            case "mindful-movement":return R.drawable.practice_record;
            // Items not listed here use the notepad symbol.
            default:return R.drawable.practice_notepad;
        }
    }
    /**
     * An explicit topic is preferred. Otherwise the passage's scriptureTitle is used, or an empty
     * string when neither exists.
     */
    private String archiveTopic(JSONObject record){ JSONObject passage=record.optJSONObject("passage"); return record.optString("topic", passage==null?"":passage.optString("scriptureTitle")); }
}
