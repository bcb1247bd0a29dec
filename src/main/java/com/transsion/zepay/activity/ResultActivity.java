/*
 * Shows the outcome of a payment and, below it, a looping ad carousel loaded from the network.
 * onCreate fills in the merchant, amount, order ids and pay method from PayManager and the intent
 * extras. It picks the failure or success look by whether a result extra is present, reports the
 * page view and calls loadAds. loadAds runs fetchAds on a pool thread. A non-empty ad list makes
 * fetchAds message ResultHandler, which builds the pager on the main thread and starts a thread
 * that advances it every two seconds until onDestroy clears carouselRunning. Home and close report
 * the exit, call the shared completion callback if set, and finish; back does the same only when a
 * callback is set.
 */
package com.transsion.zepay.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.mirabex.payment.ApiUrls;
import app.mirabex.payment.CallbackHolder;
import app.mirabex.payment.PaymentConfig;

import com.transsion.core.pool.ThreadPoolManager;
import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.mirabex.utils.ImageLoader;
import com.transsion.mirabex.utils.LogUtils;
import com.transsion.mirabex.utils.PayContext;
import com.transsion.mirabex.utils.PayManager;
import com.transsion.mirabex.utils.PayUtils;
import com.transsion.zepay.utils.TypesetTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付成功和失败统一页面
 * 根据{@link com.transsion.zepay.ZePay.IPayListener} 提供的支付结果加载页面信息
 */
public class ResultActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Set only in findViews when the carousel is built, so onResume does nothing before ads
     * arrive.
     */
    private TextView descView;

    private LinearLayout pointContainer;
    private ArrayList<ImageView> adViews;

    private ViewPager viewPager;
    private String[] descriptions;

    private int currentPage = 0;
    /**
     * Loop flag for the carousel thread. onDestroy clears it to end the loop.
     */
    boolean carouselRunning = false;
    private String orderId;
    /**
     * Saved across recreation and used for the page_type and pay_fail_type reports.
     */
    private int payResult = PAY_RESULT_FAILED;

    private static final int PAY_RESULT_SUCC = 0;

    private static final int PAY_RESULT_FAILED = -1;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    ArrayList<AdItem> adItems = new ArrayList<>();

    /**
     * Created during construction on the main thread, so its messages are handled there and may
     * touch views.
     */
    private ResultHandler handler = new ResultHandler(this);
    private LinearLayout adContainer;

    /**
     * Amount read from the intent, kept so the pay again button can reuse it.
     */
    double amount;

    /**
     * Holds the activity weakly so a pending message does not keep it alive. A cleared reference
     * or a destroyed activity drops the message.
     */
    private static class ResultHandler extends Handler{
        WeakReference<ResultActivity> activityRef;
        ResultHandler(ResultActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ResultActivity activity = activityRef.get();
            // A message only starts the carousel from adItems, which fetchAds filled before
            // sending it.
            if(activity != null && !activity.isDestroyed()){
                activity.startCarousel(activity.adItems);
            }
        }
    }

    private boolean isNightMode(Context context){
        // Any mode other than night yes or night no counts as day.
        int currentNightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
        }
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        RecyclingImageView cpImage = findViewById(R.id.imageView_cp);
        TextView cpName = findViewById(R.id.textView_cp);
        ImageView resultImage = findViewById(R.id.imageView_result);
        TextView resultText = findViewById(R.id.textView_result);
        TextView titleCurrency = findViewById(R.id.textView_currency);
        TextView titleAmount = findViewById(R.id.textView_amount);
        TextView cpOrder = findViewById(R.id.textView_cp_order_id);
        TextView payMethod = findViewById(R.id.textView_pay_method);
        TextView orderIdView = findViewById(R.id.textView_order_id);
        TextView tipInfo = findViewById(R.id.textView_tip);
        TextView extra = findViewById(R.id.textView_info);
        adContainer = findViewById(R.id.adLayout);

        // Without a current country and a next payment method the screen stays unfilled. Nothing
        // is reported and no ads are loaded.
        if (PayManager.getInstance().getCurrentCountry() == null || PayManager.getInstance().getCurrentCountry().nextSp() == null) {
            return;
        }
        PaymentConfig config = PayManager.getInstance().getConfig();
        config.getCpInfo().loadLogo(cpImage);
        cpName.setText(config.getCpInfo().getProductName());
        titleCurrency.setText(PayManager.getInstance().getCurrency());
        // Defaults to 0 when the extra is missing.
        amount = getIntent().getDoubleExtra("amount_id", 0);
        titleAmount.setText(PayUtils.formatAmount(amount));
        TypesetTextView cpOrderView = (TypesetTextView) cpOrder;
        // cp_order_id must be present, because toAsciiText reads its characters without a null
        // check.
        cpOrderView.setMText(ResultActivity.toAsciiText(getIntent().getStringExtra("cp_order_id")));
        if(isNightMode(this)){
            cpOrderView.setTextColor(getResources().getColor(R.color.text_black));
        }else {
            cpOrderView.setTextColor(getResources().getColor(R.color.pay_black));
        }

        orderId = getIntent().getStringExtra("order_id");
        // Missing, empty and -1 ids are all stored as -1 and shown as blank text. For example, an
        // empty extra displays nothing.
        if(TextUtils.isEmpty(orderId) || "-1".equals(orderId)){
            orderId = "-1";
        }
        orderIdView.setText(orderId.equals("-1")?"":orderId);
        payMethod.setText(PayManager.getInstance().getCurrentCountry().nextSp().getName());
        // The result extra alone decides the outcome. LoadingActivity puts it only for a non-zero
        // status, and its text becomes the tip line.
        if (getIntent().hasExtra("result")) {
            payResult = PAY_RESULT_FAILED;
            resultImage.setImageResource(R.drawable.pay_fail);
            resultText.setText(R.string.payment_failed);
            titleCurrency.setTextColor(getResources().getColor(R.color.pay_fail));
            titleAmount.setTextColor(getResources().getColor(R.color.pay_fail));
            extra.setText(R.string.pay_fail_tip);
            tipInfo.setText(getIntent().getStringExtra("result"));
        } else {
            // Success shows the current local time as the tip and hides the pay again button.
            payResult = PAY_RESULT_SUCC;
            resultImage.setImageResource(R.drawable.pay_success);
            resultText.setText(R.string.payment_successful);
            titleCurrency.setTextColor(getResources().getColor(R.color.pay_success));
            titleAmount.setTextColor(getResources().getColor(R.color.pay_success));
            extra.setText(R.string.pay_success_time);
            Date date = new Date();
            tipInfo.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss",Locale.getDefault()).format(date));
            Button againButton = findViewById(R.id.button_again);
            againButton.setVisibility(View.GONE);
        }

        // Restored values overwrite the ones just derived from the intent, after the views have
        // already been filled.
        if(savedInstanceState != null) {
            orderId = savedInstanceState.getString("orderId");
            payResult = savedInstanceState.getInt("payResult");
        }

        // Page view with exit 0. page_type is 1 for success and 0 for failure.
        try {
            PayContext.newBuilder().
                    withPageName("zp_payresult").
                    addInt("exit", 0). //依次上报是否x点了,1 是
                    addInt("page_type", PAY_RESULT_SUCC == payResult ? 1 : 0).//依次上报,上个页面支付状态
                    reportSuccess(true, "zp_payresult_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadAds();
    }

    protected void onResume() {
        super.onResume();
        // descView stays null until the carousel has been built.
        if (descView == null) {
            return;
        }
        // After one second, the keyboard is hidden if the input method is active. Errors are only
        // logged.
        descView.postDelayed(new Runnable() {
            public void run() {
                try {

                    if (((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).isActive()) {
                        ((InputMethodManager) ResultActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ResultActivity.this.findViewById(R.id.imageView_close).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 1000L);
    }

    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderId", orderId);
        outState.putInt("payResult",payResult);
    }

    /**
     * 支付交互信息上报
     *
     * @param isClose 是否 点击了x
     */
    private void reportExit(boolean isClose) {
        try {
            int pageType = payResult; //依次上报,上个页面支付状态
            int payFailType;
            // payFailType is 1 for a failed payment and 0 otherwise.
            if (payResult == PAY_RESULT_FAILED) {
                payFailType = 1;
            } else {
                payFailType = 0;
            }
            // Order params are looked up by the saved order id. A missing map or field throws
            // inside this try and the event is dropped; for example, Long.parseLong(null) throws
            // NumberFormatException.
            ConcurrentHashMap<String, String> orderParams = PayManager.getInstance().getOrderParams(orderId);
            PayContext.newBuilder().
                    withEventName("zp_payresult_resbtn_cl").
                    withSpId(Long.parseLong(orderParams.get("spid"))).
                    withCountry(orderParams.get("cc")).
                    withCurrency(orderParams.get("cur")).
                    withAmountValue(Double.parseDouble(orderParams.get("amt"))).
                    withOrder(orderParams.get("order")).
                    addInt("pay_fail_type", payFailType). //支付失败类型
                    withBack(isClose ? 1 : 0).
                    addString("prev_pos", "-1").
                    addString("prev_area", "-1").
                    addString("extra", "").
                    addInt("contact", -1).
                    withPageName("zp_payresult").
                    trackEventWithPage(10438004);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps full-width characters to ASCII. The ideographic space 12288 becomes a plain space, and
     * each code from 65281 to 65374 drops by 65248, so 65313 becomes 65 ('A') and 65374 becomes
     * 126 ('~'). Other characters are kept as they are.
     */
    private static String toAsciiText(String src) {
        char[] c = src.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = ' ';
            } else if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    public void onClick(View view) {
        // Pay again finishes this screen, then starts a new payment with the same amount, merchant
        // order id, country and currency. Without a current country it only finishes.
        if(view.getId() == R.id.button_again){
            finish();
            if(PayManager.getInstance().getCurrentCountry() != null){
                ZePay.startPay(this,
                        amount,
                        getIntent().getStringExtra("cp_order_id"),
                        PayManager.getInstance().getCurrentCountry().getCountryCode(),
                        PayManager.getInstance().getCurrency());
            }
        }

        // Home and close differ only in the back flag that reportExit sends.
        if (view.getId() == R.id.button_home || view.getId() == R.id.imageView_close) {
            if (view.getId() == R.id.button_home) {
                reportExit(false);
            }
            if (view.getId() == R.id.imageView_close) {
                reportExit(true);
            }

            // The shared callback is told the flow is complete before the screen finishes.
            if (CallbackHolder.callback != null) {
                CallbackHolder.callback.onComplete();
            }
            ResultActivity.this.finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // PayManager is released whenever this screen is destroyed, and the carousel loop is told
        // to stop on its next check.
        PayManager.getInstance().release();
        carouselRunning = false;
    }

    public void finish() {
        // Each call sends a page report with exit 1 and the success page_type, after the base
        // finish.
        super.finish();
        try {
            PayContext.newBuilder().
                    withPageName("zp_payresult").
                    addInt("exit", 1). //依次上报是否x点了,1 是
                    addInt("page_type",PAY_RESULT_SUCC == payResult?1:0).//依次上报,上个页面支付状态
                    reportSuccess(false, "zp_payresult_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken over only when a completion callback is set. Otherwise default back
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CallbackHolder.callback != null) {
                reportExit(true);
                CallbackHolder.callback.onComplete();
                ResultActivity.this.finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    String fetchAds(String url, String data) {
        HttpURLConnection httpURLConnection = null;
        // A null body is sent as an empty string.
        if (data==null) {
            data = "";
        }
        StringBuilder sbResult = new StringBuilder();
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            boolean isHttpsRequest = httpURLConnection instanceof HttpsURLConnection;
            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length()));
            httpURLConnection.setRequestMethod("POST");//连接方式POST
            httpURLConnection.setReadTimeout(20000); //读取网络的超时时间
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            PrintWriter output = new PrintWriter(httpURLConnection.getOutputStream());
            output.write(data);
            output.flush();
            output.close();
            int resultCode = httpURLConnection.getResponseCode();
            // Only a 200 reply is parsed. Any other code leaves adItems and the ad area as they
            // were.
            if (HttpURLConnection.HTTP_OK == resultCode) {
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String tempLine = null;
                while ((tempLine = reader.readLine()) != null) {
                    sbResult.append(tempLine);
                }
                reader.close();
                inputStream.close();
                LogUtils.logger.info(sbResult.toString());
                // adItems is replaced with the reply, a JSON array of objects with picture and
                // jumpUrl. A missing key throws and the catch below hides the ad area.
                adItems.clear();
                JSONArray array = new JSONArray(sbResult.toString());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    adItems.add(new AdItem(item.getString("picture"), item.getString("jumpUrl")));
                }
                if (adItems.size() > 0) {
                    adContainer.post(() -> adContainer.setVisibility(View.VISIBLE));
                    handler.sendEmptyMessage(0x1);
                } else {
                    adContainer.post(() -> adContainer.setVisibility(View.GONE));
                }
            }
        } catch (Throwable throwable) {
            // Any failure, from connecting through parsing, hides the ad area.
            throwable.printStackTrace();
            adContainer.post(() -> adContainer.setVisibility(View.GONE));
        }finally {
            if(httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // Returns the raw reply body, or an empty string when nothing was read.
        return sbResult.toString();
    }


    private void startCarousel(ArrayList<AdItem> ads) {
        findViews();
        setupAds(ads);
        setupPager();
        carouselRunning = true;
        // Every 2000 ms this moves the pager forward one page on the main thread. Because of the
        // huge page count, it keeps going forward while the modulo mapping wraps the ads.
        new Thread() {
            public void run() {
                while (carouselRunning) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        }
                    });
                }
            }
        }.start();
    }

    private void loadAds() {
        // The ad request runs on a pool thread because fetchAds blocks on the network.
        ThreadPoolManager.getExecutor(3).execute(new Runnable() {
            @Override
            public void run() {
                if (PayManager.getInstance().getCurrentCountry() != null && PayManager.getInstance().getCurrentCountry().nextSp() != null) {
                    String country = PayManager.getInstance().getCurrentCountry().getCountryCode();
                    long spid = PayManager.getInstance().getCurrentCountry().nextSp().getId();
                    // Locale.ENGLISH keeps the formatted country and spid in ASCII digits whatever
                    // the device locale is.
                    fetchAds(String.format(Locale.ENGLISH, ApiUrls.adsUrl(), country, spid), null);
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void findViews() {
        viewPager = findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(this);
        pointContainer  = findViewById(R.id.ll_point_container);
        descView = findViewById(R.id.tv_desc);
    }

    /**
     * 初始化广告轮播数据
     */
    private void setupAds(ArrayList<AdItem> items) {
        // One empty caption per ad, as onPageSelected indexes this by page modulo the ad count.
        descriptions = new String[items.size()];
        Arrays.fill(descriptions, "");
        LogUtils.logger.debug("AD item size "+ items.size());
        adViews = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setClickable(true);
            // Each ad opens its jumpUrl in whichever app handles ACTION_VIEW for that URI.
            imageView.setOnClickListener(new UrlClickListener(items.get(i).targetUrl) {
                public void onClick(View view) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().loadImage(imageView, items.get(i).imageUrl);
            adViews.add(imageView);
            LogUtils.logger.debug("AD item url "+items.get(i).imageUrl);
            View point = new View(this);
            point.setBackgroundResource(R.drawable.selector_bg_point);
            // Dots are 15 by 15 pixels, with a 10-pixel gap before every dot except the first.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    15, 15);
            if (i != 0) {
                layoutParams.leftMargin = 10;
            }
            // 设置默认都是不可用状态
            point.setEnabled(false);
            pointContainer.addView(point, layoutParams);// 添加到线性布局
        }

    }

    /**
     * 初始化设置pager相关的操作
     */
    private void setupPager() {
        // With no ads there are no dots, and the pager gets no adapter.
        if (pointContainer.getChildCount() == 0) {
            return;
        }
        pointContainer.getChildAt(0).setEnabled(true);// 把第一个设置为默认选中
        descView.setText(descriptions[0]);// 默认显示第一个页面应该的文本内容。
        currentPage = 0;// 当前选中位置归0

        // 设置ViewPager的数据适配器
        viewPager.setAdapter(new AdPagerAdapter());

        int item = 1073741823 % adViews.size();
        // Starts deep inside the Integer.MAX_VALUE range so the user can also swipe backwards.
        // With three ads, page 5000000 maps to ad 5000000 % 3 = 2.
        viewPager.setCurrentItem(5000000);
    }

    public void onPageSelected(int position) {
        System.out.println("onPageSelected: " + position);

        // Page positions wrap onto the ad list. For example, with 4 ads page 5000001 is ad 1. Only
        // the matching dot is then enabled.
        int newPosition = position % adViews.size();
        // 根据位置控制
        descView.setText(descriptions[newPosition]);

        // 设置引导小白点
        // #1.取消之前的任何亮点
        pointContainer.getChildAt(currentPage).setEnabled(false);
        // #2.将新指向的亮点设置可用状态
        pointContainer.getChildAt(newPosition).setEnabled(true);
        // #3.最后，记得更换对应的newPosition给currentPage
        currentPage = newPosition;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Carries an ad's target url into the click handler built in setupAds.
     */
    abstract class UrlClickListener implements View.OnClickListener {
        String url;

        UrlClickListener(String url) {
            this.url = url;
        }
    }

    /**
     * One ad from the reply: the picture to show and the url opened on tap.
     */
    class AdItem {
        String imageUrl;
        String targetUrl;

        public AdItem(String imageUrl, String targetUrl) {
            this.imageUrl = imageUrl;
            this.targetUrl = targetUrl;
        }
    }

    // 设置自定义的适配器
    class AdPagerAdapter extends PagerAdapter {
        // 条目（Item）是否真的相等
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            return view == obj;
        }

        // 【Instantiate】实例化条目，这是存在于viewpager中的条目，不是布局中的子条目
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // 真实的位置给予编号
            int newPosition = position % adViews.size();

            // 创建并添加View
            ImageView view = adViews.get(newPosition);
            // With fewer than three ads a neighbouring page may still hold this view.
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            // Pages share one ImageView per ad, chosen by position modulo the ad count.
            container.addView(view);

            return view;
        }

        // 【Destroy】销毁条目
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object obj) {
            // The view is only detached. It stays in adViews for reuse.
            container.removeView((View) obj);
        }

        // getCount 为 Integer.MAX_VALUE，整数的最大值
        public int getCount() {
            // A near-endless count lets the pager loop, and every position is mapped back to an ad
            // by modulo.
            return Integer.MAX_VALUE;
        }
    }
}
