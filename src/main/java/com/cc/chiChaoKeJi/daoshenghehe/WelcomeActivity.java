/*
 * Splash screen that fetches a banner and its image through the two presenters, then runs a
 * one-second tick chain on its handler that counts down on screen and finally opens MainActivity.
 * The handler tells two kinds of message apart. Ticks carry no "value" and drive countNum.
 * "goNext" messages only navigate once the count has stopped and bPermission is true. The skip
 * button, the last tick and the permission answer can each send "goNext", so navigation waits for
 * the later of the count ending and permissions being settled.
 */
package com.cc.chiChaoKeJi.daoshenghehe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.NetUtils;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IWelcomePage;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.presenter.HomePresenter;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.presenter.RemoteImagePresenter;
import com.cc.chiChaoKeJi.daoshenghehe.utils.SPUtils;
import com.cc.chiChaoKeJi.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity implements IWelcomePage {

    /**
     * Set by the first onResume check or by any permission answer; navigation waits for it.
     */
    private boolean bPermission = false;
    /**
     * Guards onStart and onResume so the load, the permission check and the tick chain happen once
     * per instance.
     */
    private boolean bStarted = false;
    private final int WRITE_PERMISSION_REQ_CODE = 100;
    @BindView(R.id.imgInfo)
    ImageView imgInfo;
    @BindView(R.id.bannerImage)
    ImageView bannerImage;
    @BindView(R.id.tv_second)
    TextView tvSecond;
    @BindView(R.id.layout_skip)
    LinearLayout layoutSkip;
    private HomePresenter homePresenter;
    private RemoteImagePresenter mRemoteImagePresenter;


    /**
     * Countdown length in ticks; the label shows 3, 2, 1, 0 as timeCount goes from 1 to 4.
     */
    private int initTimeCount = 4;
    int timeCount = 0;

    /**
     * True while ticks are counting; cleared by skip, the last tick or an offline first tick,
     * after which ticks stop re-posting and "goNext" can navigate.
     */
    boolean continueCount = true;

    public static final String GUIDE = "GUIDE";

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String val = data.getString("value");
            Log.i("mylog", "请求结果为-->" + val);
            // Ticks posted with obtainMessage(-1) carry an empty Bundle, so val is null and they
            // take the else branch.
            if(!CommonMethodHelper.IsEmptyOrWhite(val)&&val.equals("goNext")){
                // A goNext that arrives while counting, or before permissions are settled, is
                // dropped; the later of those two events sends another one.
                if (!continueCount&&bPermission) {
                    toNextActivity();
                    finish();
                }
            }else {
                countNum();
                // Re-post only while counting, so the chain ends itself on the tick that stops the
                // count.
                if(continueCount){
                    handler.sendMessageDelayed(handler.obtainMessage(-1), 1000);
                }
            }
         }
     };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_act_layout);
        ButterKnife.bind(this);
        layoutSkip.setVisibility(View.GONE);
        bannerImage.setVisibility(View.GONE);
        initData();
        // When the launcher starts this activity on top of a task that already holds the app,
        // finishing returns the user to that task instead of restarting the splash.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from the home screen (onResume has run once): the running count goes on, with no
        // second load or tick chain.
        if (bStarted) {
            return;
        }
        // Without a connection no data is requested; the ticks start as on a load failure.
        if (NetUtils.isConnected(this)) {
            loadData();
        } else {
            showLoadFailMsg();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!bStarted) {
            bStarted = true;
            // On API 23+ this may show the permission dialog and return false; the result callback
            // later sets bPermission.
            bPermission = checkPublishPermission();
            // continueCount is still true here, so the handler drops this message; the skip
            // button, the last tick or the permission answer sends the one that navigates.
            sendToNextMessage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ticks still pending must not open MainActivity after the splash is gone.
        handler.removeCallbacksAndMessages(null);
        homePresenter.detachView();
        mRemoteImagePresenter.detachView();
    }

    /**
     * Returns true below API 23 or when nothing is missing; otherwise it requests only the missing
     * permissions under WRITE_PERMISSION_REQ_CODE and returns false. For example, if only CAMERA
     * is denied, the request has one entry.
     */
    private boolean checkPublishPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> needRequestPermissonList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (needRequestPermissonList.size() != 0) {
                ActivityCompat.requestPermissions(this, needRequestPermissonList.toArray(new
                        String[0]), WRITE_PERMISSION_REQ_CODE);
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_PERMISSION_REQ_CODE) {
            // Continue regardless of which permissions were granted
            bPermission = true;
            sendToNextMessage();
        }
    }

    /**
     * Only layout_skip acts; clicks on imgInfo and tv_second fall through with no effect.
     */
    @OnClick({R.id.imgInfo, R.id.tv_second, R.id.layout_skip})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imgInfo:
                break;
            case R.id.bannerImage:
                break;
            case R.id.layout_skip:
                // Stopping the count first lets the goNext below pass the handler check, and makes
                // the pending tick return early without re-posting.
                continueCount = false;
                sendToNextMessage();
                layoutSkip.setVisibility(View.GONE);
                bannerImage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * One tick advances timeCount, shows the banner and skip button, and displays the seconds
     * left. With initTimeCount 4, the fourth tick shows 0 and ends the count.
     */
    private void countNum() {
        if(!continueCount){
            return;
        }
        timeCount++;
        bannerImage.setVisibility(View.VISIBLE);
        layoutSkip.setVisibility(View.VISIBLE);
        tvSecond.setText(""+(initTimeCount-timeCount));
        // On an offline start, the first tick (label 3) ends the count at once instead of waiting
        // for 0.
        if(timeCount==1&&!NetUtils.isConnected(this)){
            continueCount = false;
            sendToNextMessage();
        }
        if(timeCount==initTimeCount){
            continueCount = false;
            sendToNextMessage();
        }
    }
    /**
     * Builds a message with no what code whose Bundle carries "goNext", which the handler treats
     * as a navigation request.
     */
    private void sendToNextMessage(){
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("value","goNext");
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private void toNextActivity() {
        Log.d("ExampleApp","到主界面");

        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Must run before onStart, since loadData and onDestroy use both presenters; each presenter
     * gets this activity as its view.
     */
    protected void initData() {
        homePresenter = new HomePresenter(this);
        homePresenter.attachView(this);
        mRemoteImagePresenter = new RemoteImagePresenter(this);
        mRemoteImagePresenter.attachView(this);
    }

    protected void loadData() {
        // The flag passed on is the value read before the write: false on the first launch and
        // true on every later one.
        boolean isFirst = (boolean) SPUtils.get(this, "isFirst", false);
        if (!isFirst) {
            SPUtils.put(this, "isFirst", true);
        }
        homePresenter.getDataResults(isFirst);
    }

    /**
     * 当数据加载成功的时候调用
     */
    @Override
    public  void newDatas(BannerResult bannerResult){
        // Null, missing or empty stories leave no image to fetch, so the tick chain starts after
        // one second with a blank banner. Otherwise only the first story's picUrl is fetched, and
        // newBitmap starts the ticks.
        if(bannerResult==null||bannerResult.getStories()==null||bannerResult.getStories().size()==0){
            bannerImage.setImageBitmap(null);
            handler.sendMessageDelayed(handler.obtainMessage(-1), 1000);
        }else {
            //加载图片
            mRemoteImagePresenter.getRemoteImage(bannerResult.getStories().get(0).getPicUrl());
        }
    }
    /**
     * Also called from onStart when offline; like newDatas and newBitmap, it posts the first tick
     * one second later.
     */
    @Override
    public void showLoadFailMsg() {
        bannerImage.setImageBitmap(null);
        handler.sendMessageDelayed(handler.obtainMessage(-1), 1000);
    }


    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void newBitmap(Bitmap bitmap) {
        // The image is set before the first tick, which makes the banner visible together with the
        // skip button.
        bannerImage.setImageBitmap(bitmap);
        handler.sendMessageDelayed(handler.obtainMessage(-1), 1000);
    }
}
