package com.netease.transcoding;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: what a caller of the video editing library writes, on Robolectric as the Android host.
 * Run it with: mvn -B -q test -Dtest=TranscodingExample
 * The licence server can't be had, so init is refused and VODProcess returns -1.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscodingExample {

    @Test
    public void main() {
        Context context = RuntimeEnvironment.getApplication();
        TranscodingAPI api = new TranscodingImpl();
        System.out.println("init: " + api.init(context, "your-licence-token"));

        TranscodingAPI.InputFilePara input = new TranscodingAPI.InputFilePara();
        input.setInputMainFileArray(new String[]{"/sdcard/DCIM/in.mp4"});
        TranscodingAPI.ScalePara scale = new TranscodingAPI.ScalePara();
        scale.setScaleTargetWidth(640);
        scale.setScaleTargetHeight(360);
        TranscodingAPI.TranscodePara transcode = new TranscodingAPI.TranscodePara();
        transcode.setOutBitrate(800000);
        transcode.setCallBack((done, total) -> System.out.println("progress " + done + "/" + total));
        TranscodingAPI.OutputFilePara output = new TranscodingAPI.OutputFilePara();
        output.setOutputFile("/sdcard/DCIM/out.mp4");

        int code = api.VODProcess(input, new TranscodingAPI.WaterMarkPara(), new TranscodingAPI.ChartletPara(),
                new TranscodingAPI.CropPara(), scale, new TranscodingAPI.FileCutPara(),
                new TranscodingAPI.MixAudioPara(), new TranscodingAPI.ColourAdjustPara(), transcode, output,
                context);
        System.out.println("VODProcess: " + code + (code == -1 ? " (licence not verified)" : ""));
    }
}
