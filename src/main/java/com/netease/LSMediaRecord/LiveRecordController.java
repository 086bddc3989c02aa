/*
 * Coordinates a live-streaming or recording session, covering camera and microphone capture,
 * encode and file-write threads, native muxing through lsMediaNative, and periodic statistics, and
 * reports its progress to a client lsMessageHandler. Capture, encoder and preview components call
 * back through the listener interfaces. Those callbacks toggle busy and started flags and post
 * numbered events to a static EventHandler, which translates each event into a client message
 * code. Stopping is a chain: StopRecordTask waits for the busy flags, then posts event 3.
 * EventHandler either releases the native output and restarts with the saved parameters, or tears
 * down the callback thread and native state. Statistics come from a Timer-driven StatisticsTask
 * that merges native counters, TrafficStats byte deltas and the battery level into a 23-slot
 * array.
 */
package com.netease.LSMediaRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.LSMediaRecord.util.sys.AndroidDeviceUtil;

import java.util.Timer;
import java.util.TimerTask;

public final class LiveRecordController implements RecordListener, VideoEventListener,
        AudioEventListener, CameraEventListener, PreviewEventListener, EncodeEventListener
{
    WindowManager windowManager;
    IntentFilter batteryFilter;
    BatteryReceiver batteryReceiver;
    Context context;
    HandlerThread callbackThread;
    /**
     * Last stop codes reported by the audio recorder and camera; the restart path resets both to
     * 0, and startVideoLiveStream copies sVideoStopCode into VideoCameraManager.frameCount on the
     * non-filter path.
     */
    static int sAudioStopCode;
    static int sVideoStopCode;
    private final int statisticsSize;
    int frameCount;
    /**
     * Sized statisticsSize (23): slots 0-18 are filled by lsMediaNative.GetStaticsData, slot 18 is
     * then reused for the uid TX delta, 19 holds the uid RX delta, 20 the total TX delta, 21 the
     * battery level and 22 a copy of writeFrameTime.
     */
    int[] staticsArray;
    private static int sStatisticsIndex;
    /**
     * StatisticsTask fills this object's fields each tick; while it is null the task only logs and
     * posts event 37 with a null payload.
     */
    Statistics statistics = null;
    boolean statisticsStarted = false;
    int statisticsIntervalSec = 1;
    Timer statisticsTimer;
    ApplicationInfo applicationInfo;
    AndroidDeviceUtil deviceUtil;
    //从rx、tx两方面统计
    long lastUidRxBytes = 0L;
    /**
     * Baselines from the previous tick; TrafficStats returns -1 when a counter is unsupported, and
     * that -1 is kept here as the next baseline.
     */
    long lastUidTxBytes = 0L;
    long lastTotalTxBytes = 0L;
    //当前统计周期内的字节增量
    long uidTxDelta;
    long uidRxDelta;
    long totalTxDelta;

    /**
     * Set by onPreviewFinished and cleared by onPreviewError; in recordMode 1 or 2
     * startVideoLiveStream refuses to start while it is false.
     */
    boolean previewReady = false;
    //是否使用外置音视频编码器
    boolean externalEncoder;
    //编码参数
    EncoderConfig encoderConfig;
    //音视频帧回调
    FrameListener frameListener;
    private StreamListener streamListener;
    //摄像头视频采集
    VideoCameraManager videoCapturer;
    //麦克风音频采集
    AudioRecorder audioRecorder;
    //外面传进来的音频信息
    private AudioParams audioConfig;
    //handler接收
    lsMessageHandler callback;
    //编码线程
    private VideoEncodeThread videoEncodeThread;
    private AudioEncodeThread audioEncodeThread;
    //flv写入文件
    private VideoWriteThread videoWriteThread;
    private AudioWriteThread audioWriteThread;


    //推流还是录制
    int liveMode;
    //配置录制文件的高宽帧率比特率
    int videoWidth;
    int videoHeight;
    int videoBitRate;
    int videoFrameRate;
    //配置录制文件的采样率等参数
    int audioSampleRate;
    int audioChannels;
    int audioBitRate;
    int audioBitsPerSample;
    int audioSource;
    //录制文件的推流地址
    String outputUrl;
    //是否静音
    boolean audioMuted;

    //传进来的录制模式，视频音频还是音视频
    int recordMode;

    //用于控制调用lsMediaNative写文件时防止重复打印log
    private int startState;
    private int videoStopState;
    /**
     * 0 = nothing written yet, 1 = last write succeeded, 2 = last write failed; the write methods
     * log and post only when this value changes.
     */
    private int videoWriteStatus;
    private int audioStopState;
    private int muxState;
    private int audioWriteStatus;

    MusicPlayer musicPlayer;
    lsAudioMediaCodec audioEncoder;
    protected boolean recording;
    /**
     * These busy flags are set by the start callbacks and cleared by the matching stop callbacks
     * on other threads; in liveMode 0, StopRecordTask waits until all seven (audioProcessBusy
     * included) are false before it posts event 3.
     */
    private volatile boolean cameraBusy = false;
    private volatile boolean audioCaptureBusy = false;
    private volatile boolean flashBusy = false;
    private volatile boolean previewBusy = false;
    private volatile boolean videoEncodeBusy = false;
    private volatile boolean audioEncodeBusy = false;
    /**
     * Volatile, as the busy flags above, because StopRecordTask polls it from its timer thread.
     */
    private volatile boolean audioProcessBusy = false;

    /**
     * Limit the preview error and preview finished events to one post each; nothing in this class
     * clears them after the constructor.
     */
    private boolean previewErrorSent = false;
    private boolean previewFinishedSent = false;


    /**
     * Both must be true before releaseMediaCheck calls UnInitOutMedia; totalReleased then marks
     * the output as released, so the next event 3 takes the restart or teardown path rather than
     * releasing again.
     */
    boolean videoReleased = false;
    boolean audioReleased = false;
    volatile boolean totalReleased = false;
    //是否暂停发送
    volatile boolean sendPaused = false;
    //录制结束回调后根据参数判决是否需要重启
    boolean restartPending = false;
    /**
     * True only after InitOutMedia returned 0 on restart; releaseMediaCheck clears it, and the
     * restart path starts streams only while it is set.
     */
    boolean outputInitialized = false;
    boolean initialized = false;
    /**
     * When true, the next statistics tick records baselines and reports 0 deltas instead of a
     * difference from stale counters; a restart sets it back to true.
     */
    boolean firstStatistics = true;
    boolean statisticsPending = true;
    boolean audioRecorderStarted = false;
    boolean liveStarted = false;
    /**
     * Read by event 3 when no restart is pending: audioStopped enables teardown of the callback
     * thread, and videoStopped in addition unloads the native layer.
     */
    boolean videoStopped = false;
    boolean audioStopped = false;
    boolean paused = false;
    boolean recordRestarted = false;
    private boolean pauseRequested = false;
    private boolean resumeRequested = false;

    //音视频是否已开始
    private volatile boolean videoStarted = false;
    private volatile boolean audioStarted = false;

    private boolean videoStartRequested = false;
    private boolean audioStartRequested = false;


    //电量
    int batteryLevel = 0;
    int videoEncodeWidth;
    int videoEncodeHeight;
    int defaultWidth = 640;
    int defaultHeight = 480;
    private final int maxFrameRate;

    /**
     * Static so the static postEvent can reach it from any thread; each new controller replaces
     * it, and the final teardown sets it to null, after which posted events are dropped.
     */
    static EventHandler sEventHandler;

    /**
     * Sets up the write-status counters, a background HandlerThread named Native_callback_thread
     * and the EventHandler; muted becomes audioMuted and dataMode selects the external encoder
     * path.
     */
    public LiveRecordController(lsMessageHandler handler, WindowManager windowManager, Context context, boolean muted, boolean dataMode)
    {
        this.statisticsSize = 23;
        this.maxFrameRate = 60;
        this.frameCount = 0;
        this.startState = 0;
        this.videoStopState = 0;
        this.videoWriteStatus = 0;
        this.audioStopState = 0;
        this.muxState = 0;
        this.audioWriteStatus = 0;

        this.windowManager = windowManager;
        this.applicationInfo = context.getApplicationInfo();
        this.callback = handler;
        this.context = context;
        this.deviceUtil = new AndroidDeviceUtil(this.context);
        this.callbackThread = new HandlerThread("Native_callback_thread", Process.THREAD_PRIORITY_BACKGROUND);
        this.callbackThread.start();
        this.callbackThread.getLooper();
        // Handler's no-argument constructor binds to the Looper of the thread running this
        // constructor, so messages are handled there and not on callbackThread.
        sEventHandler = new EventHandler();
        this.audioMuted = muted;
        this.externalEncoder = dataMode;
        this.previewErrorSent = false;
        this.previewFinishedSent = false;
    }

    /**
     * Turns ACTION_BATTERY_CHANGED broadcasts into a 0-100 percentage for the statistics task.
     */
    public final class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                int battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // EXTRA_SCALE defaults to 100 when absent, so a level-only intent is read as a
                // percentage; for example level 9 with scale 10 gives 9 * 100 / 10 = 90, and a
                // scale of 0 would throw ArithmeticException.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                batteryLevel = battery * 100 / scale;
            }
        }
    }

    /**
     * Runs on a java.util.Timer thread each interval, refreshing statistics and posting event 37,
     * which EventHandler forwards to the client as message 21.
     */
    final class StatisticsTask extends TimerTask
    {
        public StatisticsTask(Timer timer)
        {
            // Records the scheduling timer on the controller, so the controller holds a reference
            // to the timer that drives this task.
            LiveRecordController.this.statisticsTimer = timer;
        }

        @Override
        public void run() {
            // Stays false only when statistics is null, which triggers the error log below; event
            // 37 is posted either way.
            boolean status = false;
            if (statistics == null) {
                lsLogUtil.instance().e("lsMediaCapturePara", "staticsData is null");
            } else {
                // The native call fills staticsArray in place, so the array must already be
                // allocated; the restart path allocates it before scheduling this task.
                lsMediaNative.GetStaticsData(staticsArray);
                // With an external encoder, the native frame rate and bitrate are overwritten
                // below by the camera view's encoder values, and in liveMode 1 the audio bitrate
                // comes from lsAudioMediaCodec.
                if (externalEncoder)
                {
                    statistics.videoEncodeFrameRate = staticsArray[0];
                    statistics.videoEncodeBitRate = staticsArray[1];
                    statistics.videoEncodeWidth = staticsArray[2];
                    statistics.videoEncodeHeight = staticsArray[3];
                    statistics.videoSetFrameRate = staticsArray[4];
                    statistics.videoSetBitRate = staticsArray[5];
                    statistics.videoSetWidth = staticsArray[6];
                    statistics.videoSetHeight = staticsArray[7];
                    statistics.audioEncodeBitRate = staticsArray[8];
                    statistics.videoRealSendBitRate = staticsArray[9];
                    statistics.audioRealSendBitRate = staticsArray[10];
                    statistics.totalRealSendBitRate = staticsArray[11];
                    statistics.videoPreProcessTime = staticsArray[12];
                    statistics.videoEncodeTime = staticsArray[13];
                    statistics.videoMuxAndSendTime = staticsArray[14];
                    statistics.audioPreProcessTime = staticsArray[15];
                    statistics.audioEncodeTime = staticsArray[16];
                    statistics.audioMuxAndSendTime = staticsArray[17];
                    statistics.writeFrameTime = staticsArray[18];

                    if (cameraView != null) {
                        // getVideoEncodePara writes into the same array, so slots 0 and 1 are read
                        // again right after this call.
                        cameraView.getVideoEncoder().getVideoEncodePara(staticsArray);
                    }

                    statistics.videoEncodeFrameRate = staticsArray[0];
                    statistics.videoEncodeBitRate = staticsArray[1];

                    if ((liveMode == 1) && (audioEncoder != null)) {
                        statistics.audioEncodeBitRate = audioEncoder.getAudioEncodeBitrate();
                    }

                } else {
                    statistics.videoEncodeFrameRate = staticsArray[0];
                    statistics.videoEncodeBitRate = staticsArray[1];
                    statistics.videoEncodeWidth = staticsArray[2];
                    statistics.videoEncodeHeight = staticsArray[3];
                    statistics.videoSetFrameRate = staticsArray[4];
                    statistics.videoSetBitRate = staticsArray[5];
                    statistics.videoSetWidth = staticsArray[6];
                    statistics.videoSetHeight = staticsArray[7];
                    statistics.audioEncodeBitRate = staticsArray[8];
                    statistics.videoRealSendBitRate = staticsArray[9];
                    statistics.audioRealSendBitRate = staticsArray[10];
                    statistics.totalRealSendBitRate = staticsArray[11];
                    statistics.videoPreProcessTime = staticsArray[12];
                    statistics.videoEncodeTime = staticsArray[13];
                    statistics.videoMuxAndSendTime = staticsArray[14];
                    statistics.audioPreProcessTime = staticsArray[15];
                    statistics.audioEncodeTime = staticsArray[16];
                    statistics.audioMuxAndSendTime = staticsArray[17];
                    statistics.writeFrameTime = staticsArray[18];

                }
                // writeFrameTime is copied to slot 22 before slot 18 is overwritten with the uid
                // TX delta below, so the array keeps both values.
                staticsArray[22] = statistics.writeFrameTime;
                statisticsPending = true;
                // Resets the frame counter each interval; statisticsPending set just above signals
                // that fresh figures are ready.
                frameCount = 0;
                long uidTxBytes = 0;
                long uidRxBytes = 0;
                // Without applicationInfo both uid counters stay 0, which is not -1, so they are
                // reported as supported, with zero deltas.
                if (applicationInfo != null) {
                    uidRxBytes = TrafficStats.getUidRxBytes(applicationInfo.uid);
                    uidTxBytes = TrafficStats.getUidTxBytes(applicationInfo.uid);
                }

                long totalTxBytes = TrafficStats.getTotalTxBytes();
                // The first tick only stores baselines: each supported counter reports 0 and each
                // unsupported one reports -1; for example uidTx 5,000,000 and totalTx -1 give slot
                // 18 = 0 and slot 20 = -1.
                if (firstStatistics) {
                    if (uidTxBytes != -1L) {
                        staticsArray[18] = 0;
                        statistics.UidTxBytes = 0;
                    } else {
                        staticsArray[18] = -1;
                        statistics.UidTxBytes = -1;
                    }
                    if (uidRxBytes != -1L) {
                        staticsArray[19] = 0;
                        statistics.UidRxBytes = 0;
                    } else {
                        staticsArray[19] = -1;
                        statistics.UidRxBytes = -1;
                    }
                    if (totalTxBytes != -1L) {
                        staticsArray[20] = 0;
                        statistics.TotalTxBytes = 0;
                    } else {
                        staticsArray[20] = -1;
                        statistics.TotalTxBytes = -1;
                    }
                    lastUidTxBytes = uidTxBytes;
                    lastUidRxBytes = uidRxBytes;
                    lastTotalTxBytes = totalTxBytes;

                    firstStatistics = false;
                } else {
                    if (uidTxBytes != -1L) {
                        // The delta since the last tick is narrowed to int, so more than
                        // Integer.MAX_VALUE bytes in one interval would wrap; for example
                        // 5,120,000 after 5,000,000 gives 120,000.
                        uidTxDelta = uidTxBytes - lastUidTxBytes;
                        staticsArray[18] = (int) uidTxDelta;
                        statistics.UidTxBytes = (int) uidTxDelta;
                    } else {
                        staticsArray[18] = -1;
                        statistics.UidTxBytes = -1;
                    }
                    if (uidRxBytes != -1L) {
                        uidRxDelta = uidRxBytes - lastUidRxBytes;
                        staticsArray[19] = (int) uidRxDelta;
                        statistics.UidRxBytes = (int) uidRxDelta;
                    } else {
                        staticsArray[19] = -1;
                        statistics.UidRxBytes = -1;
                    }
                    if (totalTxBytes != -1L) {
                        totalTxDelta = totalTxBytes - lastTotalTxBytes;
                        staticsArray[20] = (int) totalTxDelta;
                        statistics.TotalTxBytes = (int) totalTxDelta;
                    } else {
                        staticsArray[20] = -1;
                        statistics.TotalTxBytes = -1;
                    }

                    lastUidTxBytes = uidTxBytes;
                    lastUidRxBytes = uidRxBytes;
                    lastTotalTxBytes = totalTxBytes;
                }
                // Slot 21 and statistics.percent both take the latest battery percentage from
                // BatteryReceiver.
                staticsArray[21] = batteryLevel;
                statistics.percent = staticsArray[21];
                status = true;
            }

            if (!status) {
                lsLogUtil.instance().e("lsMediaCapturePara", "getStaticsData error");
            }
            // Posted even when statistics is null, so the client still receives message 21, with a
            // null object.
            postEvent(37, statistics);
        }
    }

    //放入消息队列
    static void postEvent(int msg, Object obj) {
        // The handler is read into a local once, so a concurrent teardown that nulls sEventHandler
        // cannot cause a null dereference between the check and the send; when it is already null
        // the event is silently dropped.
        EventHandler handler = sEventHandler;
        if (handler != null) {
            Message message = handler.obtainMessage(msg, obj);
            handler.sendMessage(message);
        }
    }

    //handler处理事件
    final class EventHandler extends Handler {
        /**
         * Both start true and are set false after the first forward, so each EventHandler passes
         * at most one video and one audio processing error to the client.
         */
        private boolean audioErrorReported = true;
        private boolean videoErrorReported = true;

        public EventHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Events 1 and 2 release the media only once both release flags are set and the
                // output is not yet released.
                case 1:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case RELEASE_VIDEO.");
                    if (videoReleased && audioReleased && !totalReleased)
                        releaseMediaCheck();
                    break;

                case 2:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case RELEASE_ADUIO.");
                    if (videoReleased && audioReleased && !totalReleased)
                        releaseMediaCheck();
                    break;

                // Event 3 runs twice per stop. The first pass, with totalReleased false, marks
                // both sides released and calls releaseMediaCheck, which unloads the output and
                // posts event 3 again, or event 8 on failure. The second pass, with totalReleased
                // true, either restarts or finishes.
                case 3:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case STOP_RECORD_FINISHED. mTotalRelease: " + totalReleased);
                    if (!totalReleased) {
                        videoReleased = true;
                        audioReleased = true;
                        releaseMediaCheck();
                    } else if (callback != null) {
                        // Restart path: notifies the client with message 16, clears stop codes and
                        // baselines, reapplies the saved video parameters, reinitialises the
                        // native output and restarts the streams selected by recordMode.
                        if (restartPending) {
                            callback.handleMessage(16, null);
                            totalReleased = false;
                            sVideoStopCode = 0;
                            sAudioStopCode = 0;
                            firstStatistics = true;
                            // setVideoParams changes nothing when videoCapturer is null.
                            setVideoParams(videoWidth, videoHeight, videoBitRate, videoFrameRate, externalEncoder);
                            deviceUtil.getSessionID();
                            recordRestarted = true;
                            System.currentTimeMillis();
                            // Result -2 posts event 16, forwarded as message 1 with the reason; -1
                            // posts event 4; 0 marks the output initialised; any other non-zero
                            // value posts event 5. Only 0 lets the streams below start.
                            int result = lsMediaNative.InitOutMedia(liveMode, outputUrl, recordMode, 0);
                            if (result == -2) {
                                LiveRecordController.postEvent(16, "URL Not Authenticated");
                            } else {
                                if (result == -1) {
                                    LiveRecordController.postEvent(4, "InitRecord Outfile Error");
                                } else {
                                    if (result == 0) {
                                        outputInitialized = true;
                                    }
                                    if (result != 0) {
                                        LiveRecordController.postEvent(5, "InitRecord Video Error");
                                    }
                                }
                            }
                            sendPaused = false;
                            // recordMode 1 restarts video only, 0 audio only and 2 both; any other
                            // value, or an uninitialised output, starts nothing.
                            if (recordMode == 1 && outputInitialized) {
                                startVideoLiveStream();
                            } else if (recordMode == 0 && outputInitialized) {
                                startAudioLiveStream();
                            } else if (recordMode == 2 && outputInitialized) {
                                startVideoLiveStream();
                                startAudioLiveStream();
                            }
                            // Allocated before scheduling, because StatisticsTask passes this
                            // array to native code; the first run comes after 1000 ms, then every
                            // statisticsIntervalSec seconds (1 s by default).
                            staticsArray = new int[statisticsSize];
                            //延迟一秒后定时轮询
                            Timer timer = new Timer();
                            timer.schedule(new StatisticsTask(timer), 1000L, statisticsIntervalSec * 1000);
                            statisticsStarted = true;
                            lsLogUtil.instance().i("lsMediaCapturePara", "start statics task");
                            restartPending = false;
                        } else if (!videoStopped && !audioStopped) {
                            callback.handleMessage(16, null);
                        } else {
                            // With only videoStopped set, none of the code below runs and the
                            // client receives no message.
                            if (audioStopped) {
                                if (sEventHandler != null) {
                                    sEventHandler.removeCallbacksAndMessages(null);
                                    sEventHandler = null;
                                }
                                // Clears the handler before quitting callbackThread, so later
                                // postEvent calls become no-ops; join waits at most 2 s.
                                if (!callbackThread.isInterrupted())
                                    try {
                                        callbackThread.quit();
                                        callbackThread.join(2000L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                // The native layer and the log utility are unloaded only when
                                // video is stopped as well as audio.
                                if (videoStopped) {
                                    lsLogUtil.instance().i("lsMediaCapturePara", "call lsMediaNative.UnInitAll()");
                                    lsMediaNative.UnInitAll();
                                    lsLogUtil.instance().unInit();
                                }
                                // The client hears message 16 last; callback and context are then
                                // nulled, so any later event handled here skips its client call.
                                callback.handleMessage(16, null);
                                callback = null;
                                context = null;
                            }
                        }
                    }
                    break;

                case 16:
                    // A restart's output refused the URL: told as an init error, with the reason.
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case URL_NOT_AUTHENTICATED.");
                    if (callback != null) {
                        callback.handleMessage(1, message.obj);
                    }
                    break;

                case 4:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case INITRECORD_OUTFILE_ERROR.");
                    if (callback != null) {
                        callback.handleMessage(0, null);
                    }
                    break;

                case 5:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case INITRECORD_VIDEO_ERROR.");
                    if (callback != null) {
                        callback.handleMessage(1, null);
                    }
                    break;

                case 6:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case INITRECORD_AUDIO_ERROR.");
                    if (callback != null) {
                        callback.handleMessage(2, null);
                    }
                    break;

                case 8:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case STOPRECORD_ERROR.");
                    if (callback != null) {
                        callback.handleMessage(4, null);
                    }
                    break;

                case 7:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case STARTRECORD_ERROR.");

                    if (callback != null) {
                        callback.handleMessage(3, null);
                    }
                    break;

                // Events 10 and 9 can arrive once per failed frame; the flags pass only the first
                // of each to the client.
                case 10:
                    if (videoErrorReported) {
                        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case VIDEOPROCESS_ERROR.");
                        if (callback != null) {
                            callback.handleMessage(6, null);
                        }
                        videoErrorReported = false;
                    }
                    break;
                case 9:
                    if (audioErrorReported) {
                        lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case AUDIOPROCESS_ERROR.");
                        if (callback != null) {
                            callback.handleMessage(5, null);
                        }
                        audioErrorReported = false;
                    }
                    break;

                case 40:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Video Preview Error");
                    if (callback != null) {
                        callback.handleMessage(7, message.obj);
                    }
                    break;

                case 14:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case VIDEO_PREVIEW_FINISHED.");
                    if (callback != null) {
                        callback.handleMessage(14, null);
                    }
                    break;

                case 37:
                    if (callback != null) {
                        callback.handleMessage(21, message.obj);
                    }
                    break;

                case 15:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Switch Camera Finished");
                    if (callback != null) {
                        callback.handleMessage(19, message.obj);
                    }
                    break;

                case 21:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Start record Finished");
                    if (callback != null) {
                        callback.handleMessage(15, message.obj);
                    }
                    break;

                case 29:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Stop Video Capture Finished");
                    if (callback != null) {
                        callback.handleMessage(17, message.obj);
                    }
                    break;

                case 31:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Stop Audio Capture Finished");
                    if (callback != null) {
                        callback.handleMessage(18, message.obj);
                    }
                    break;

                case 36:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Camera Not Support Flash");
                    if (callback != null) {
                        callback.handleMessage(20, message.obj);
                    }
                    break;

                case 20:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Camera Preview Size Not Support Error");
                    if (callback != null) {
                        callback.handleMessage(13, message.obj);
                    }
                    break;

                case 41:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio Record Error, Permission Denied");
                    if (callback != null) {
                        callback.handleMessage(8, message.obj);
                    }
                    break;

                case 26:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio new AudioRecord Instance failed");
                    if (callback != null) {
                        callback.handleMessage(11, message.obj);
                    }
                    break;

                case 27:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio startRecording failed");
                    if (callback != null) {
                        callback.handleMessage(12, message.obj);
                    }
                    break;

                case 24:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio sampleRate not support");
                    if (callback != null) {
                        callback.handleMessage(9, message.obj);
                    }
                    break;
                case 25:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Audio parameters are not supported by the hardware");
                    if (callback != null) {
                        callback.handleMessage(10, message.obj);
                    }
                    break;
                case 44:
                    lsLogUtil.instance().i("lsMediaCapturePara", "handleMessage......case Mix Audio Finished");
                    if (callback != null) {
                        callback.handleMessage(23, message.obj);
                    }
                    break;
                case 42:
                    lsLogUtil.instance().e("lsMediaCapturePara", "handleMessage......case Set Camera ID Error");
                    if (callback != null) {
                        callback.handleMessage(22, message.obj);
                    }
                    break;
                // Events with no case here, such as 17, 18 and 19 posted by onVideoError, are not
                // forwarded to the client.
                default:
                    break;
            }
            super.handleMessage(message);
        }
    }

    //开始推流
    final boolean startVideoLiveStream() {
        // Starts video sending and returns false when the preview is not ready in recordMode 1 or
        // 2, or when no capturer exists, in which case it posts event 7. Encode and write threads
        // are created only when they are absent, so repeated calls reuse the running threads.
        lsLogUtil.instance().i("lsMediaCapturePara", "startVideoLiveStream");
        if ((recordMode == 2 ||
                recordMode == 1) && !previewReady) {
            lsLogUtil.instance().e("lsMediaCapturePara", "camera not opened so cancel startVideoLiveStream");
            return false;
        }

        // Set before the capturer check, so liveStarted can be true even when the method returns
        // false.
        liveStarted = true;
        videoStartRequested = true;

        if (videoCapturer == null) {
            postEvent(7, "StartRecord Error");
            return false;
        } else {
            videoCapturer.setVideoCallback(streamListener);

            // Software encoding with a filter only resets the encode state when no header buffer
            // exists yet; every other combination resumes the frame count from the last camera
            // stop code and enables sending.
            if (!videoCapturer.hardwareEncode && videoCapturer.useFilter) {
                if (videoCapturer.headerBuffer == null) {
                    videoCapturer.resetEncodeState();
                }
            }else {
                VideoCameraManager.frameCount = sVideoStopCode;
                videoCapturer.startSend = true;
            }

            // The internal encode thread is used only without an external encoder; the FLV write
            // thread runs only in liveMode 0.
            if (!externalEncoder && videoEncodeThread == null) {
                lsLogUtil.instance().i("lsMediaCapturePara", "start VideoEncodeThread");
                videoEncodeThread = new VideoEncodeThread(this);
                videoEncodeThread.running = true;
                videoEncodeThread.start();
            }

            if (liveMode == 0 && videoWriteThread == null) {
                lsLogUtil.instance().i("lsMediaCapturePara", "start VideoWriteFLVThread");
                videoWriteThread = new VideoWriteThread(this);
                videoWriteThread.running = true;
                videoWriteThread.start();
            }

            // On the external encoder path no encode thread reports a start, so the preview is
            // started if needed and onVideoStart is called directly to run the start handshake.
            if (externalEncoder) {
                if (!videoCapturer.previewStarted) {
                    videoCapturer.startCameraPreview(true);
                }
                liveStarted = true;
                onVideoStart();
                VideoCameraManager.initVideoPreprocess();
            }
        }
        return true;
    }

    //关闭推流
    final void stopVideoLiveStream() {
        // Stops the writer before the encoder, waiting up to 2 s for each, and clears the
        // references either way, so the next start creates new threads; clearing streamListener
        // means the next start passes a null callback unless it is set again.
        lsLogUtil.instance().i("lsMediaCapturePara", "stopVideoLiveStream");
        streamListener = null;
        videoStopState = 0;
        releaseMusicPlayer();
        if ((liveMode == 0) && videoWriteThread != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "stop VideoWriteFLVThread");
            videoWriteThread.running = false;
            try {
                videoWriteThread.join(2000L, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.videoWriteThread = null;
        }
        if (!externalEncoder && videoEncodeThread != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "stop VideoEncodeThread");
            videoEncodeThread.running = false;
            try {
                videoEncodeThread.join(2000L, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.videoEncodeThread = null;
        }
        videoStarted = false;
        if (liveStarted) {
            liveStarted = false;
        }

        if (videoCapturer != null) {
            videoCapturer.setVideoCallback(null);
        }
        if (externalEncoder) {
            // With an external encoder, sending is stopped on cameraView, so this path expects
            // cameraView to be set.
            cameraView.setStopSend();
        }
    }

    CameraSurfaceView cameraView;

    //开始音频capture
    final boolean startAudioLiveStream() {
        // Only one AudioRecorder may exist: a second call before stopAudioLiveStream posts event 7
        // and returns false.
        lsLogUtil.instance().i("lsMediaCapturePara", "startAudioLiveStream");
        if (audioRecorder != null) {
            lsLogUtil.instance().e("lsMediaCapturePara", "AudioRecorder is exist so error to startAudioLiveStream");
            postEvent(7, "StartRecord Error");
            return false;
        }
        audioStartRequested = true;

        audioRecorder = new AudioRecorder(this);
        // lsAudioMediaCodec is created only for the external encoder in liveMode 1; in liveMode 0
        // the recorder's externalEncoder is forced to false below, so its data goes through the
        // internal audio encode thread.
        if (externalEncoder && liveMode == 1) {
            audioEncoder = new lsAudioMediaCodec();
        }
        // audioConfig is cleared by stopAudioLiveStream, so a restart hands a null config here
        // unless the caller has set it again.
        audioRecorder.setAudioParams(audioConfig);
        //设置音频编码参数 设置帧回调 开启线程
        AudioRecorder recorder = audioRecorder;
        recorder.sampleRate = audioSampleRate;
        recorder.channelCount = audioChannels;
        recorder.bitRate = audioBitRate;
        recorder.bitsPerSample = audioBitsPerSample;
        recorder.audioSource = audioSource;
        recorder.frameListener = frameListener;
        recorder.externalEncoder = externalEncoder;
        recorder.muted = audioMuted;
        recorder.liveMode = liveMode;
        recorder.audioEncoder = audioEncoder;
        if (recorder.liveMode == 0) {
            recorder.externalEncoder = false;
        }
        audioRecorder.setEnabled(true);
        audioRecorder.start();
        audioRecorderStarted = true;
        // Unlike the video path, the audio encode thread starts whatever the externalEncoder
        // setting; the write thread is still limited to liveMode 0.
        if (this.audioEncodeThread == null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "start AudioEncodeThread");
            this.audioEncodeThread = new AudioEncodeThread(this);
            this.audioEncodeThread.running = true;
            this.audioEncodeThread.start();
        }
        if ((liveMode == 0) && this.audioWriteThread == null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "start AudioWriteFLVThread");
            this.audioWriteThread = new AudioWriteThread(this);
            this.audioWriteThread.running = true;
            this.audioWriteThread.start();
        }
        return true;
    }

    //停止音频capture
    final void stopAudioLiveStream() {
        // Tears down in reverse order of data flow (writer, then encoder, then recorder), each
        // with a 2 s join. The recorder is stopped through its stopRequested flag, and only when
        // it was actually started.
        lsLogUtil.instance().i("lsMediaCapturePara", "stopAudioLiveStream");
        audioConfig = null;
        audioStopState = 0;
        audioStarted = false;
        if ((liveMode == 0) && this.audioWriteThread != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioWriteFLVThread");
            this.audioWriteThread.running = false;
            try {
                this.audioWriteThread.join(2000L, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.audioWriteThread = null;
        }
        if (this.audioEncodeThread != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioEncodeThread");
            this.audioEncodeThread.running = false;
            try {
                this.audioEncodeThread.join(2000L, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.audioEncodeThread = null;
        }
        if (audioRecorder != null && audioRecorderStarted) {
            lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioRecorder");
            audioRecorder.setAudioParams(null);
            audioRecorder.setEnabled(false);
            AudioRecorder recorder = audioRecorder;
            recorder.stopRequested = true;
            try {
                recorder.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.audioRecorder = null;
            audioRecorderStarted = false;
        }
    }

    //释放播放器
    public final boolean releaseMusicPlayer() {
        // Returns true when a player existed and was cleared, and false when there was none; its
        // MediaPlayer is stopped only while playing, then always released.
        MusicPlayer player = musicPlayer;
        if (player != null) {
            if (player.mediaPlayer != null) {
                if (player.mediaPlayer.isPlaying()) {
                    player.mediaPlayer.stop();
                }
                player.mediaPlayer.release();
                player.currentSource = null;
                player.mediaPlayer = null;
            }
            musicPlayer = null;
            return true;
        }
        return false;
    }


    //释放资源
    private void releaseMediaCheck() {
        // Both flags are cleared before unloading, so a second call cannot unload the output
        // twice. restartPending is passed to UnInitOutMedia, and the result posts event 3 on
        // success or event 8 on failure.
        lsLogUtil.instance().i("lsMediaCapturePara", "releaseMedia  mVideoRelease: " + videoReleased + " mAudioRelease: " + audioReleased);
        if (videoReleased && audioReleased) {
            videoReleased = false;
            audioReleased = false;
            lsLogUtil.instance().i("lsMediaCapturePara", "releaseMedia call lsMediaNative.UnInitOutMedia()");
            int result = lsMediaNative.UnInitOutMedia(restartPending);
            outputInitialized = false;
            totalReleased = true;
            if (result != 0) {
                postEvent(8, "stop Record errorr");
                return;
            }
            postEvent(3, "stop Record finished");
        }
    }


    //停止录制
    public final void stopCapture() {
        // Stops the preview before releasing the camera; recording is cleared whether or not a
        // capturer exists.
        if (videoCapturer != null) {
            videoCapturer.stopCameraPreview();
            videoCapturer.releaseCamera();
        }
        recording = false;
    }

    //停止录制
    final class StopRecordTask extends TimerTask{
        /**
         * Its own timer is kept so the task can cancel it after a single run.
         */
        private Timer timer;

        public StopRecordTask(Timer timer)
        {
            this.timer = timer;
        }
        @Override
        public void run()
        {
            // Only liveMode 0 waits: it polls every 100 ms, with no time limit, until every busy
            // flag is false; other modes post immediately.
            if(liveMode == 0)
            {
                while(cameraBusy || audioCaptureBusy || audioProcessBusy
                        || videoEncodeBusy || audioEncodeBusy
                        || flashBusy
                        || previewBusy)
                {
                    try{
                        Thread.sleep(100L);
                    }catch (InterruptedException e){
                        Log.e("lsMediaCapturePara", "error : ", e);
                    }
                }
            }
            // Event 3 starts the release-then-restart-or-teardown chain in EventHandler.
            postEvent(3, null);
            this.timer.cancel();
        }
    }

    /**
     * Applies encode settings to the current capturer and does nothing when there is none. Width
     * and height are static on VideoCameraManager, so they are shared by all capturers.
     */
    public final void setVideoParams(int encodeWidth, int encodeHeight, int bitRate, int frameRate, boolean dataMode) {
        VideoCameraManager capturer = videoCapturer;
        if (capturer != null) {
            VideoCameraManager.encodeWidth = encodeWidth;
            VideoCameraManager.encodeHeight = encodeHeight;
            capturer.bitrate = bitRate;
            capturer.frameRate = frameRate;
            capturer.hardwareEncode = dataMode;
            // Four bytes per encoded pixel: 640 x 480 gives a 1,228,800-byte buffer, reallocated
            // on every call.
            VideoCameraManager.sharedBuffer = new byte[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 4];
        }

    }

    //回调函数
    /**
     * 预览
     */
    @Override
    public void onPreviewStart() {
        // previewBusy is one of the flags StopRecordTask waits on; onPreviewStop clears it.
        this.previewBusy = true;

    }

    @Override
    public void onPreviewFinished() {
        // previewReady is updated on every call; the finished event goes out only on the first.
        previewReady = true;
        if (!previewFinishedSent) {
            postEvent(14, "Video Preview Finished");
            previewFinishedSent = true;
        }
    }

    @Override
    public void onPreviewError() {
        // A preview error clears previewReady, which blocks startVideoLiveStream in recordMode 1
        // or 2; event 40 reaches the client as message 7.
        previewReady = false;
        if (!previewErrorSent) {
            postEvent(40, "Video Preview Error");
            previewErrorSent = true;
        }
    }

    @Override
    public void onPreviewStop() {
        previewBusy = false;
    }

    /**
     * 摄像头状态
     */
    @Override
    public void onCameraStart() {
        cameraBusy = true;
    }

    @Override
    public void onCameraStopped(int code) {
        // Stored for startVideoLiveStream, which resumes VideoCameraManager.frameCount from it.
        sVideoStopCode = code;
        cameraBusy = false;
    }

    @Override
    public void onCameraSwitched(int code) {
        postEvent(15, code);
    }

    @Override
    public void onFlashStart() {
        flashBusy = true;
    }

    @Override
    public void onFlashStop() {
        flashBusy = false;
    }
    @Override
    public void onFlashNotSupported() {
        postEvent(36, "Camera Not Support Flash");
    }


    /**
     * 视频录制和音频录制状态
     */

    @Override
    public void onVideoStart() {
        // In recordMode 1 video alone completes the start; in recordMode 2 the start completes
        // here only if audio has already started, otherwise onRecordStarted completes it. Sending
        // is enabled unless paused, and any exception from cameraView is swallowed.
        videoStarted = true;
        if (recordMode == 1) {
            postEvent(21, "Start record Finished");
            try {
                if (!sendPaused) {
                    this.cameraView.setStartSend();
                }
            } catch (Exception e) {}
        } else if (recordMode == 2 && audioStarted) {
            try {
                if (!sendPaused) {
                    this.cameraView.setStartSend();
                }
            } catch (Exception e) {}
            postEvent(21, "Start record Finished");
        }
    }

    @Override
    public void onRecordStarted() {
        // Mirror of onVideoStart: recordMode 0 completes on audio alone, and in recordMode 2
        // whichever side starts second posts event 21 and enables sending.
        audioStarted = true;
        if (recordMode == 0) {
            postEvent(21, "Start Record Finished");
        } else if (recordMode == 2 && videoStarted) {
            postEvent(21, "Start Record Finished");
            try {
                if (!sendPaused) {
                    this.cameraView.setStartSend();
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void onAudioStarting() {
        audioProcessBusy = true;
    }

    @Override
    public void onVideoError(int errorCode) {
        // Maps capture error codes to events; codes not listed here post nothing.
        if (errorCode == -1) {
            postEvent(10, "VideoProcess Error");
        } else if (errorCode == -11) {
            postEvent(42, "Set Camera ID Error");
        } else if (errorCode == -10) {
            postEvent(20, "Camera Preview Size Not Support");
        } else if (errorCode == -9) {
            postEvent(19, "WaterMark Para Illegal Error");
        } else if (errorCode == -8) {
            postEvent(18, "WaterMark Pic Out Of Video Error");
        } else if (errorCode == -7) {
            postEvent(17, "WaterMark Init Error");
        } else if (errorCode == -6) {
            postEvent(7, "StartRecord Error");
        } else if (errorCode == -5) {
            postEvent(5, "InitRecord Video Error");
        }
    }

    @Override
    public void onAudioCaptureStart() {
        audioCaptureBusy = true;
    }

    @Override
    public void onAudioCaptureStop() {
        audioCaptureBusy = false;
    }

    @Override
    public void onAudioStopped(int code) {
        // The stop code is kept for the restart path, which resets it to 0; clearing
        // audioProcessBusy lets StopRecordTask proceed.
        sAudioStopCode = code;
        postEvent(31, "Stop Audio Capture Finished");
        audioProcessBusy = false;
    }

    @Override
    public void onAudioError(int errorCode) {
        // Maps audio error codes to events, each forwarded as a distinct client message; other
        // codes post nothing.
        if (errorCode == -8) {
            postEvent(9, "AudioProcess Error");
        } else if (errorCode == -7) {
            postEvent(41, "Audio startRecord permission denied");
        } else if (errorCode == -5) {
            postEvent(27, "Audio startRecording failed");
        } else if (errorCode == -4) {
            postEvent(26, "Audio new AudioRecord Instance failed");
        } else if (errorCode == -3) {
            postEvent(25, "Audio parameters are not supported by the hardware");
        } else if (errorCode == -2) {
            postEvent(24, "Audio sampleRate not support");
        } else if (errorCode == -1) {
            postEvent(6, "InitRecord Audio Error");
        }
    }

    @Override
    public void onVideoEncodeStart() {
        this.videoEncodeBusy = true;
    }

    @Override
    public void onVideoEncodeStop() {
        this.videoEncodeBusy = false;
    }

    @Override
    public void onAudioEncodeStart() {
        this.audioEncodeBusy = true;
    }

    @Override
    public void onAudioEncodeStop() {
        this.audioEncodeBusy = false;
    }

    /**
     * Logs only when the result changes between success and failure. Event 10 is posted only on the
     * first -1 after a success or at start, not on every failed frame.
     */
    @Override
    public void writeVideoFlv() {
        int result = lsMediaNative.VideoWriteFLV();
        if (result == 0) {
            if (this.videoWriteStatus != 1) {
                lsLogUtil.instance().i("lsMediaCapturePara", "lsMediaNative.VideoWriteFLV  success");
                this.videoWriteStatus = 1;
            }
        } else if (videoWriteStatus != 2) {
            lsLogUtil.instance().e("lsMediaCapturePara", "lsMediaNative.VideoWriteFLV  failed code: " + result);
            this.videoWriteStatus = 2;
            if (result == -1) {
                postEvent(10, "VideoWriteFLV Error");
            }
        }
    }

    @Override
    public void writeAudioFlv() {
        // Mirrors writeVideoFlv using audioWriteStatus; the first -1 after a success posts event
        // 9, which EventHandler forwards to the client at most once.
        int result = lsMediaNative.AudioWriteFLV();
        if (result == 0) {
            if (this.audioWriteStatus != 1) {
                lsLogUtil.instance().i("lsMediaCapturePara", "lsMediaNative.audioWriteFLV  success");
                this.audioWriteStatus = 1;
            }
        } else if (audioWriteStatus != 2) {
            lsLogUtil.instance().e("lsMediaCapturePara", "lsMediaNative.audioWriteFLV  failed code: " + result);
            this.audioWriteStatus = 2;
            if (result == -1) {
                postEvent(9, "AudioWriteFLV Error");
            }
        }
    }
}
