/*
 * Walks the user through a fixed series of onboarding pages, numbered 1 to step_cnt, inside a
 * single activity. onCreate binds the views through init and then draws the current page with
 * doStep. The previous and next handlers only move the step counter and call doStep again, which
 * sets the title, body text, icon, text alignment and back-button state for that page. Completion
 * is stored in DataService.settings under "isfirsttime". On later launches, the presence of that
 * key, not its stored value, makes the activity open directly on the last page.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FirstTimeActivity extends AppCompatActivity {

    /**
     * Current page number, starting at 1; doStep raises it back to 1 if it ever drops below.
     */
    int step = 1;
    /**
     * Number of pages; moving past this value ends the activity.
     */
    int step_cnt = 5;

    TextView titleT;
    TextView txtT;

    ImageView iconI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fistuser);
        init();

        // Only the key's existence is checked, so after any earlier completion (which stores
        // false) the activity reopens on page 5, the privacy text, instead of page 1.
        if (DataService.settings.contains("isfirsttime")) {
            step = 5;
        }

        // init must run first because doStep writes to the bound view fields.
        doStep();
    }

    /**
     * Takes the same completion path as stepping past the last page: it marks the tutorial as
     * seen, then closes.
     */
    public void closeClick(View v){

        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putBoolean("isfirsttime", false);
        editor.apply();

        finish();
    }

    /**
     * Clamps at the first page, so repeated clicks on page 1 leave step at 1.
     */
    public void prvClick(View v){

        if (step <= 1) {
            step = 1;
        } else {
            step--;
        }

        doStep();
    }

    /**
     * There is no upper clamp here; doStep handles the overflow. For example, step 5 becomes 6,
     * which exceeds step_cnt of 5 and finishes the activity.
     */
    public void nextClick(View v){

        step++;

        doStep();
    }

    /**
     * Draws whichever page step points at; each branch replaces the title, body and icon together,
     * so nothing from the previous page stays on screen.
     */
    public void doStep(){
        // Moving past the final page counts as closing, so the seen marker is written before
        // finishing.
        if (step > step_cnt){
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putBoolean("isfirsttime", false);
            editor.apply();

            finish();
        }

        if (step < 1){
            step = 1;
        }

        // Page 5 holds long multi-paragraph text, so it is start-aligned; the short pages are
        // centered.
        if (step != 5) {
            txtT.setGravity(Gravity.CENTER);
        } else {
            txtT.setGravity(Gravity.START);
        }

        // The body strings insert the app name from resources, and page 4 adds the support phone
        // number on a new line.
        if (step == 1){
            txtT.setText(" با " + getString(R.string.app_namefa) + " وسایل نقلیه اطراف خود را سریع مشاهده کنید و تنها با چند کلیک سرویس مورد نیاز خود را درخواست کنید. هزینه سرویس را نقدا به راننده پرداخت نمایید");
            titleT.setText("درخواست سریع سرویس");
            iconI.setImageResource(R.drawable.ic_airplane);
        }else if (step == 2){
            txtT.setText("شماره موبایلی که در ثبت نام وارد می کنید در اختیار راننده قرار می گیرد تا برای یافتن شما تماس بگیرد. شما نیز می توانید با راننده تماس بگیرید");
            titleT.setText("ارتباط سریع و نزدیک با راننده");
            iconI.setImageResource(R.drawable.ic_phone);
        }else if (step == 3){
            txtT.setText(getString(R.string.app_namefa) + " تحت قوانین جمهوری اسلامی ایران و اتحادیه کسب و کارهای مجازی است. اطلاعات شما نزد ما محفوظ بوده و در اختیار هیچ کس قرار نمی گیرد. ");
            titleT.setText("مقررات و امنیت");
            iconI.setImageResource(R.drawable.ic_security);
        }else if (step == 4){
            txtT.setText("درصورت نیاز به فاکتور رسمی می توانید با تلفن پشتیبانی تماس بگیرید تا برایتان ارسال شود. همچنین برای شکایات و گزارش تخلف تماس بگیرید\n" + getString(R.string.supportphone));
            titleT.setText("پشتیبانی");
            iconI.setImageResource(R.drawable.ic_phone);
        }else if (step == 5){
            txtT.setText(getString(R.string.app_name) + " چگونه از اطلاعات شما حراست می\u200Cکند؟\n" +
                    "\n" +
                    "امروزه با گسترش جریان اطلاعات و استفاده روزمره کاربران از اینترنت و وسایل ارتباطی، حریم خصوصی کاربران به یکی از جدی\u200Cترین دغدغه\u200Cها تبدیل شده\u200Cاست. نگرانی بسیاری از مشتریان، محفوظ ماندن اطلاعات شخصی همچنین شماره موبایل، نام و نام خانوادگی است که برای ثبت نام و لاگین شدن به ما می\u200Cسپارند. باید گفت ما نیز اهمیت این موضوع را درک می\u200Cکنیم و حریم خصوصی کاربران برای ما اهمیت بسیاری دارد. در ذیل سیاست حفظ حریم خصوصی و محرمانگی اطلاعات کاربران را ملاحظه خواهیدکرد.\n" +
                    "\n" +
                    "چه اطلاعاتی از شما دریافت می\u200Cشود؟\n" +
                    "\n" +
                    "برای ثبت نام در اپلیکشین " + getString(R.string.app_name) + " لازم است تا اطلاعات نام و نام خانوادگی و تلفن همراه  خود را در اختیار ما قرار دهید. که صرفاً برای ثبت نام در اپلیکیشن ، هماهنگی\u200Cهای لازم برای انجام سفارش\u200Cها، ارسال اعلان\u200Cهای مهم و باخبر کردن شما از رویدادها و تخفیف\u200Cهای ویژه، استفاده از خدمات گوناگون اپلیکیشن است.\n" +
                    "\n" +
                    "چگونه از اطلاعات شما محافظت می\u200Cشود؟\n" +
                    "\n" +
                    "با وجود این\u200Cکه امنیت را به صورت نسبی تعریف شده است اما در طراحی اپلیکیشن " + getString(R.string.app_name) + " سعی شده که از بالاترین سطوح امنیتی سخت\u200Cافزاری و نرم\u200Cافزاری در نظر گرفته شود. در زمان ثبت نام تمامی در خواست\u200Cها و خدمات بر روی سرورهای ایمن ما ذخیره و توسط فایروال\u200Cهای مستحکم محافظت خواهند شد.  \n" +
                    "\n" +
                    "چه استفاده\u200Cای اطلاعات شما خواهد شد؟\n" +
                    "\n" +
                    "چه از نظر قانونی چه از نظر اخلاقی ما موظف به صیانت از اطلاعات و پرونده\u200Cهای شما هستیم. اطلاعات شخصی شما نیز صرفاً جهت تعاملات بعدی نگهداری می\u200Cشوند تا در سفارش\u200Cها و درخواست\u200Cهای آینده بتوانید به راحتی وارد اپلیکشن " + getString(R.string.app_name) + " شوید و سفارش خود را ثبت نمایید. ما هم از اسپم متنفریم و ایمیل\u200Cها و پیام\u200Cهای تبلیغاتی را برای کاربران\u200Cمان ارسال نخواهیم کرد و تعهد می دهیم که این اطلاعات نزد ما محفوظ است، به هیچ عنوان از آن\u200Cها سواستفاده نخواهد شد و در اختیار شخص یا سازمان ثالثی قرار نخواهد گرفت. \n" +
                    "\n" +
                    "چه کسانی به اطلاعات شما دسترسی دارند؟\n" +
                    "\n" +
                    "همکاران بخش پشتیبانی صرفاً به نام و نام خانوادگی و شماره تلفن همراه شما دسترسی دارند آن هم برای ارائه پشتیبانی بهتر و خدمات با کیفیت\u200Cتر مورد استفاده قرار می\u200Cگیرد. تمامی اطلاعات شخصی شما نزد ما محفوظ خواهد ماند و در اختیار افراد یا سازمان\u200Cهای دیگری قرار نخواهد گرفت. بدیهی است که مراجع قانونی با ارائه حکم دادگاه قادرند به این اطلاعات دسترسی داشته باشند. به طور کلی ما موظفیم از اطلاعات شما حفاظت و حراست نماییم.\n");
            titleT.setText("سیاست حفظ حریم خصوصی");
            iconI.setImageResource(R.drawable.ic_security);
        }
        // The back button is disabled only on page 1, matching the clamp in prvClick.
        if (step == 1){
            findViewById(R.id.prvB).setEnabled(false);
        } else {
            findViewById(R.id.prvB).setEnabled(true);
        }
    }

    /**
     * Looks up the three views kept as fields and applies the shared typefaces from DataService.
     * The close button is styled here but not stored in a field.
     */
    private void init(){

        iconI = findViewById(R.id.iconI);

        titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        txtT = findViewById(R.id.txtT);
        txtT.setTypeface(DataService.Yekan);

        Button closeB = findViewById(R.id.closeB);
        closeB.setTypeface(DataService.Titr);

    }
}
