/*
 * Builds FFmpeg-style command tokens and a -filter_complex graph from user parameters, then hands
 * them to TranscodingNative to transcode or to take frame snapshots. The parameter steps cover
 * joining main files, cropping, scaling, watermarking, chartlet overlays, fading, cutting, volume
 * and audio mixing. VODProcess and snapShot return -1 until init has verified the token, and they
 * share one processing flag, so only one job runs per instance. Each run resets the reused
 * StringBuilder fields, initialises native state, builds and runs, then uninitialises.
 * buildAndRunTranscode probes every input, sets has* flags and step counts, and writes the video
 * graph before the audio graph. stopVODProcess interrupts a running job from another thread.
 */
package com.netease.transcoding;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.netease.LSMediaRecord.lsLogUtil;
import com.netease.auth.AuthManager;

import java.io.File;

/**
 * VODtranscoding业务类
 * 
 *
 */
public final class TranscodingImpl extends TranscodingAPI {

	/**
	 * 输入文件的信息
	 * 
	 *
	 */
	public static class SInputFileInfo
	{
	    /**
	     * TranscodingNative.FfmpegTranscodingGetInputInfo takes a freshly created instance and
	     * fills it in place. Callers read the fields only after that call returns 0. iHaveAudio
	     * and iHaveVideo are compared against 0 for absent and 1 for present.
	     */
	    public int iAudioBitrateKb;				/**< 音频码率，kb为单位 */
	    public int iAudioFrameSize;				/**< 音频帧大小 */
	    public int iAudioOutBufferSize;			/**< 音频输出buffer大小 */
	    public int iBitrateKb;					/**< 码率，kb为单位 */
	    /**
	     * Callers divide this by 1000 to get seconds. A value of zero or below marks the input
	     * invalid and gives code 5.
	     */
	    public long iDurationMS;				/**< 时长，ms为单位 */
	    public int iHaveAudio;					/**< 是否有音频 */
	    public int iHaveVideo;					/**< 是否有视频 */
	    public int iVideoBitrateKb;				/**< 视频码率，kb为单位 */
	    public int iVideoFrameSize;				/**< 视频帧大小 */
	    public int iVideoHeight;				/**< 视频高度 */
	    public int iVideoWidth;					/**< 视频宽度 */
	}
	
	private static final String TAG = "TranscodingImpl";
	/**< 转码线程是否正在工作 */
	private volatile boolean processing = false;
	/**< 转码前所有输入视频文件总时长 */
	private long totalDurationMS = 0;
	/**< 快照输入文件的时长，ms为单位 */
	private long snapshotDurationMS = 0;
	/**< 用于对图片进行明暗处理的亮度值 */
	private float brightness = 1.0f;
	/**< 用于对图片进行明暗处理的对比度值 */
	private float contrast = 1.0f;
	/**< 用于对图片进行明暗处理的饱和度值 */
	private float saturation = 1.0f;
	/**< 用于对图片进行明暗处理的色相值 */
	private float hue = 0.0f;
	/**< 用于对图片进行明暗处理的锐化度值 */
	private float sharpness = 0.0f;
	/**< 是否开启明暗调节功能 */
	private boolean hasColourAdjust = false;
	/**< 输入文件的信息 */
	private SInputFileInfo inputFileInfo = null;
	
	/**********************命令行传递的所有参数--start************************/
	/***
	 * 1.input args
	 */
	private StringBuilder inputArgs = new StringBuilder();			/**< -i */
	
	/***
	 * 2.format args
	 */
	private StringBuilder formatArgs = new StringBuilder();		 	/**< -f */
	
	/***
	 * 3.overwrite args
	 */
	private StringBuilder overwriteArgs = new StringBuilder();		/**< -y */
	
	/***
	 * 4.seek args
	 */
	private StringBuilder seekArgs = new StringBuilder();			/**< -ss */
	
	/***
	 * 5.start time
	 */
	private StringBuilder startTimeArgs = new StringBuilder();
	
	/***
	 * 5.duration args
	 */
	private StringBuilder durationArgs = new StringBuilder();		/**< -t */
	
	/***
	 * 6.duration value args
	 */
	private StringBuilder durationValueArgs = new StringBuilder();	/**< 具体的时长值 */
	
	/***
	 * 7.video codec args
	 */
	private StringBuilder videoCodecArgs = new StringBuilder();		/**< -c:v */
	
	/***
	 * 8.output args
	 */
	private StringBuilder outputArgs = new StringBuilder();
	
	/***
	 * 9.audio codec args
	 */
	private StringBuilder audioCodecArgs = new StringBuilder();
	
	/***
	 * 10.video codec name
	 */
	private StringBuilder videoEncoderName = new StringBuilder();	/**< libopenh264 */
	
	/***
	 * 11.pix_fmt args
	 */
	private StringBuilder pixelFormatArgs = new StringBuilder();	/**< -pix_fmt */
	
	/***
	 * 12.pix_fmt value
	 */
	private StringBuilder pixelFormatValue = new StringBuilder();	/**< 具体的像素格式值 */
	/**********************命令行所有输入参数--end************************/
	
	/**********************命令行所有音视频辅助参数--start********************/
	/***
	 * 1.filter complex args
	 */
	private StringBuilder filterComplexArgs = new StringBuilder();	/**< -filter_complex */
	
	/***
	 * 2.audio loop args
	 */
	private StringBuilder audioLoopLabel = new StringBuilder();

	/***
	 * 3.audio out label  ->[aout]
	 */
	private StringBuilder audioOutLabel = new StringBuilder();		/**< [aout] */
	
	/***
	 * 4.video graph
	 */
	private StringBuilder videoFilterGraph = new StringBuilder();
	
	/***
	 * 5.audio graph
	 */
	private StringBuilder audioFilterGraph = new StringBuilder();
	
	/*** 
	 * 6.videos and audios concat args
	 */
	private StringBuilder extraArgsU = new StringBuilder();
	
	/***
	 * 7.videos  and audios concat args
	 */
	private StringBuilder extraArgsV = new StringBuilder();
	
	/***
	 * 8.video out label -> [v]
	 */
	private StringBuilder videoOutLabel = new StringBuilder();		/**< [v] */
	
	/***
	 * 9.audio label
	 */
	private StringBuilder audioLabel = new StringBuilder();			/**< [a] */
	
	/***
	 * 10.audio mix out label
	 */
	private StringBuilder audioMixLabel = new StringBuilder();		/**< [aout] */
	
	/***
	 *11.video main graph
	 */
	private StringBuilder videoConcatGraph = new StringBuilder();	/**< 主视频拼接图 */
	
	/***
	 * 12.audio main graph
	 */
	private StringBuilder audioConcatGraph = new StringBuilder();	/**< 主音频拼接图*/
	
	/***
	 * 13.overlay filter
	 */
	private StringBuilder overlayFilter = new StringBuilder();		/**< overlay filter*/
	
	/***
	 * 14.crop filter
	 */
	private StringBuilder cropFilterName = new StringBuilder();
	
	/***
	 * frame count args
	 */
	private StringBuilder frameCountArgs = new StringBuilder();
	
	/***
	 * image codec name
	 */
	private StringBuilder imageCodecName = new StringBuilder();
	
	/***
	 * image format name
	 */
	private StringBuilder imageFormatName = new StringBuilder();
	
	/***
	 * snapshot seek args
	 */
	private StringBuilder snapshotSeekArgs = new StringBuilder();
	
	/***
	 * 完整的视频滤镜图
	 */
	private StringBuilder videoGraph = new StringBuilder();
	
	/***
	 * 完整的音频滤镜图
	 */
	private StringBuilder audioGraph = new StringBuilder();
	
	/***
	 * 传给FFmpeg的完整滤镜图
	 */
	private StringBuilder fullGraph = new StringBuilder();
	
	/**********************命令行所有音视频辅助参数--end********************/
	
	/**********************命令行UI参数--start********************/
	/***
	 * -vf
	 *  scale args
	 */
	private StringBuilder videoFilterArgs = new StringBuilder();	 /**< -vf */
	/**
	 * VODProcess resets this to the prefix "scale=". The transcoding graph appends this prefix and
	 * then appends WIDTHxHEIGHT to the graph itself. snapShot instead appends the picture size
	 * into this buffer and passes the finished string on.
	 */
	private StringBuilder scaleFilter = new StringBuilder();		 /**< scale */
	/**
	 * Holds "crop=" for the per-clip fitting of joined inputs, followed by W:H:X:Y. The user crop
	 * step uses cropFilterName ("crop") and appends "=" itself.
	 */
	private StringBuilder cropFilter = new StringBuilder();		 	 /**< crop */
	/**
	 * Holds "pad=", which is followed by W:H:X:Y:black. This centres a fitted clip inside the
	 * encode frame.
	 */
	private StringBuilder padFilter = new StringBuilder();			 /**< pad */
	
	/***
	 * -b:v
	 * 
	 */
	private StringBuilder bitrateArgs = new StringBuilder();		 /**< -b:v */
	/**
	 * Receives outBitrate only when the run has video output. Otherwise it is passed to the native
	 * call as an empty string.
	 */
	private StringBuilder bitrateValue = new StringBuilder(); 	     /**< 具体的值 */
	
	/***
	 * -r
	 */
	private StringBuilder frameRateValue = new StringBuilder();	 /**< 具体的值 */
	/**
	 * Used only by snapShot. It is paired with frameRateValue, which snapShot fills with
	 * 1/interval when interval capture is enabled.
	 */
	private StringBuilder frameRateArgs = new StringBuilder(); 	 	 /**< -r */
	
	/***
	 * -map args
	 */
	private StringBuilder mapArgs = new StringBuilder(); 
	private StringBuilder extraArgsS = new StringBuilder();			 /**< 额外参数S */
	private StringBuilder extraArgsT = new StringBuilder();		 	 /**< 额外参数T */
	
	/**********************命令行UI参数--end********************/
	
	/**********************Transcoding UI参数--start********************/
	private String[] inputMainFiles = null;							/**< 主视频文件路径数组，所有主视频文件 */
	/**
	 * Given in whole seconds. It is compared with clip durations after dividing by 1000, and with
	 * totalDuration, which is also in seconds. Zero means no fade.
	 */
	private int videoFadeDuration = 0;							    /**< 视频淡入淡出时长 */
	/**
	 * Target frame size for joining several main files. When both are zero, the first file's size
	 * is used. VODProcess rounds odd values up to the next even number.
	 */
	private int encodeWidth = 0;									/**< 输出视频宽度 */
	private int encodeHeight = 0;									/**< 输出视频高度 */
	/**
	 * The crop is enabled if any of these four values is nonzero. The rectangle is checked against
	 * the frame size only once that size is known.
	 */
	private int cropX = 0;											/**< X坐标 */
	private int cropY = 0;											/**< Y坐标 */
	private int cropWidth = 0;										/**< 裁剪宽度 */
	private int cropHeight = 0;								    	/**< 裁剪高度 */
	
	private String waterMarkFile = null;							/**< 水印文件路径 */
	/**
	 * Selects the corner used by the overlay switch: 0 top-left, 1 top-right, 2 bottom-right, 3
	 * bottom-left. X and Y act as margins from that corner. Other values give code 19.
	 */
	private int waterMarkMode = 0;						            /**< 水印位置模式*/
	private int waterMarkX = 0;										/**< 水印X坐标 */
	private int waterMarkY = 0;										/**< 水印Y坐标 */
	/**
	 * Start time in seconds. Any negative value, including this default, makes
	 * buildAndRunTranscode return 18 when a watermark file is set.
	 */
	private int waterMarkOffset = -1;								/**< 水印开始时间 */
	private int waterMarkDuration = -1;								/**< 水印持续时间*/
	
	private String[] chartletFiles = null;							/**< 贴图文件路径数组 */
	private int chartletMode = 0;									/**< 贴图位置模式 */
	/**
	 * Number of chartlets shown per second. Each one stays up for 1/freq seconds. Zero or below
	 * gives code 24.
	 */
	private int chartletFreq = 0;									/**< 贴图出现频率 */
	/**
	 * 0 shows the chartlet sequence once and 1 repeats it through the whole output. Any other
	 * value gives code 25.
	 */
	private int chartletLoop = 0;									/**< 贴图循环模式 */
	private int chartletX = 0;										/**< 贴图X坐标 */
	private int chartletY = 0;										/**< 贴图Y坐标 */
	private int chartletOffset = 0;									/**< 贴图开始时间 */
	private int chartletDuration = 0;								/**< 贴图持续时间 */
	
	/**
	 * Both values are in seconds. If either is nonzero the output is cut, and the offset becomes
	 * the -ss value in 00:MM:SS form.
	 */
	private int cutOffset = 0;										/**< 视频裁剪时间点 */
	private int cutDuration = 0;									/**< 视频裁剪长度 */

	private String mixAudioFile = null;								/**< 混音文件路径 */
	/**
	 * A nonzero value enables the volume step, which accepts 0 to 2. When mixing, the same value
	 * scales the main audio before amix.
	 */
	private float volumeLevel = 0;									/**< 输入视频文件音量 */
	private float mixAudioVolume = 0;								/**< 混音文件音量 */
	/**
	 * Seconds of afade in and out applied to every copy of the mix track. A negative value gives
	 * code 14 when the track has to loop.
	 */
	private int audioFadeDuration = 0;								/**< 音频淡入淡出时长 */
												 	
	/**
	 * VODProcess sets this to false. When an encoder is initialised, it holds the boolean returned
	 * by initEncoder, and encoderStarted follows it.
	 */
	private boolean useHardwareEncoder = false;						/**< 使用硬件编码 */
	/**
	 * A value above 0 forces video output. Video output with a value of 0 or below gives code 37.
	 */
	private int outBitrate = 0;										/**< 输出视频文件比特率 */
	private String outputFile = null;								/**< 输出视频文件路径 */
	/**********************Transcoding UI参数--end********************/
	
	/**********************Transcoding Internal参数--start********************/
	private Context context;					/**< 上下文 */
	/**
	 * Created for a run only when hardware encoding or colour adjustment is on, then passed to the
	 * native call. VODProcess releases its encoder and colourAdjuster in its finally block.
	 */
	private lsVideoMediaCodec mediaCodec;		/**< 视频硬编对象 */
	/**
	 * Holds the single main input path, or the snapshot input. Both VODProcess and snapShot set it
	 * back to null at the end of a run.
	 */
	private String inputFile;					/**< 输入的视频文件路径 */
	/**
	 * Holds the frame size at the current point of the graph. It starts at the source size, or the
	 * encode size when joining files. Crop and scale update it, so watermark and chartlet bounds
	 * are checked against the frame they overlay.
	 */
	private int videoWidth;						/**< 原始视频的宽度 */
	private int videoHeight;					/**< 原始视频的高度 */	
	private int scaleTargetWidth;				/**< 输出视频的期望宽度 */
	private int scaleTargetHeight;				/**< 输出视频的期望高度 */
	/**
	 * Set only on the multi-input path. It is passed to the native call together with
	 * inputMainFiles.
	 */
	private int mainInputCount;					/**< 主视频文件的总个数 */
	private int chartletCount;			/**< 贴图的个数 */
	private boolean hasSingleMainInput;			/**< 是否只有一个输入文件 */
	private boolean hasMultipleMainInputs;		/**< 是否有多个输入文件 */
						
	private boolean hasWaterMark;				/**< 是否有水印 */
	private boolean hasMixAudio;				/**< 是否有音频混音 */
	
	private boolean hasCrop;					/**< 是否需要裁剪 */
	private boolean hasScale;					/**< 是否需要缩放 */
	private boolean hasFade;					/**< 是否需要淡入淡出 */
	private boolean hasChartlet;				/**< 是否有贴图 */
	private boolean hasFileCut;					/**< 是否需要截取文件 */
	private boolean hasVolume;					/**< 是否需要改变音量 */		
	/**
	 * Decides whether videoGraph goes into fullGraph. It is true when at least one video step
	 * exists or outBitrate is positive.
	 */
	private boolean hasVideoOutput;				/**< 是否有视频输出 */
	/**
	 * Set only when initEncoder succeeded. The finally block in VODProcess stops the encoder only
	 * if this is true.
	 */
	private boolean encoderStarted;				/**< 硬件编码器是否已启动 */
	/**< 是否使用音频循环 */
	private boolean audioLoop;
	/**< 混音音频循环的次数 */
	private int audioLoopCount;
	/**< 混音的时长 */
	private long mixAudioDurationMs;
	/**< 快照是否按间隔截取多张 */
	private boolean intervalEnabled;
	/**< 快照的开始时间 */
	private float snapshotOffset;
	/**< 用于快照的时长 */
	private float snapshotDuration;
	/**< 用于快照的截图间隔 */
	private float snapshotInterval;
	/**< 快照图片的宽度 */
	private int snapshotPicWidth;
	/**< 快照图片的高度 */
	private int snapshotPicHeight;
	/**< 视频处理的个数，包含多个主视频文件拼接、裁剪、缩放、水印、贴图、淡入淡出*/
	private int videoStreamCount;
	/**< 音频处理的个数，包含多个主视频文件拼接、音量、混音*/
	private int audioStreamCount;
	/**********************Transcoding Internal参数--end********************/
	
	/**
	 * 构造方法
	 */
	public TranscodingImpl() {

	}

	/**
	 * 初始化，并进行鉴权处理
	 * 
	 * @param context
	 *            上下文
	 * @param token
	 *            鉴权用的token
	 * @return true:鉴权成功，false：鉴权失败
	 */
	@Override
	public final boolean init(Context context, String token) {
		// The verified flag that VODProcess, stopVODProcess and snapShot check depends on this
		// call. Those methods return -1, or do nothing, until init has returned true.
		AuthManager.Holder.INSTANCE.init(context);
		return AuthManager.Holder.INSTANCE.verify(token);
	}

	/**
	 * 或者文件夹是否存在，若没有则创建
	 * 
	 * @param path
	 *            文件夹路径
	 * @param name
	 *            文件夹名
	 * @return true:文件夹存在或者已经创建成功，false：创建失败
	 */
	private boolean createOutputDirs(File path, String name) {
		// This method creates one directory level per call and recurses on the rest. The segment
		// after the last '/' is treated as the file name and is not created. A name without '/'
		// returns false, and one leading '/' starts from the root.
		int index = name.indexOf("/");
		if (index == -1) {
			return false;
		}

		// A leading slash switches to the root directory and drops that slash from name, so the
		// first segment can be found. For example, "/sdcard/out/a.mp4" continues as
		// "sdcard/out/a.mp4" with index 6.
		if (index == 0) {
			path = new File("/");
			name = name.substring(index + 1, name.length());
			index = name.indexOf("/");
		}

		String dirName = name.substring(0, index);

		File dir = null;
		if (path == null) {
			dir = new File(dirName);
		} else {
			dir = new File(path.getPath() + "/" + dirName);
		}

		if (!dir.exists()) {
			if (!dir.mkdir()) {
				return false;
			}
		}

		// Recursion happens only when text follows this slash, and its result is ignored. So true
		// means only that this level exists or was made. "out/a.mp4" recurses on "a.mp4", which
		// has no slash and is not created. Both callers also ignore the return value.
		if (index < name.length() - 1) {
			createOutputDirs(dir, name.substring(index + 1, name.length()));
		}

		return true;
	}
	
	/**
	 * 封装FFmpeg 运行参数，然后启动执行FFmpeg命令
	 *
	 * @return 结果码
	 */
	private int buildAndRunTranscode(TranscodingNative.NativeCallBack callBack) {
	    // This local shadows the field of the same name, so the field is not touched here. The
	    // other two holders are for the watermark probe and the mix-track probe. Multiple main
	    // files and chartlets get their own arrays further down.
	    SInputFileInfo inputFileInfo = new SInputFileInfo();
	    SInputFileInfo waterMarkFileInfo = new SInputFileInfo();
	    SInputFileInfo mixAudFileInfo = new SInputFileInfo();
	    //检查传入的转码参数是否正确
	    if (inputMainFiles == null || inputMainFiles.length == 0)
	    {
	        // 0 means success, and every check below returns its own nonzero code before
	        // FfmpegShortVideoProcess runs. A rejected job therefore never starts the native
	        // process.
	        return 4;
	    }
	    
	    if (inputMainFiles.length == 1) //只输入了一个文件
	    {
	        hasSingleMainInput = true;
	        hasMultipleMainInputs = false;
	        inputFile = inputMainFiles[0];
	        // The fade is set up here only for a single input. With several inputs, each clip gets
	        // its own fade inside the join loop, driven directly by videoFadeDuration.
	        if (videoFadeDuration > 0)
	        {
	        	hasFade = true;
	        }
	        else
	        {
	        	hasFade = false;
	        }
	    }
	    else if(inputMainFiles.length > 1)
	    {
	        hasSingleMainInput = false;
	        hasMultipleMainInputs = true;
	    }

	    // Any nonzero crop value turns the step on, including x or y alone. Width and height are
	    // then required to be positive later, or the code is 16.
	    if (cropWidth != 0 || cropX != 0 || cropHeight != 0 || cropY != 0)
	    {
	        hasCrop = true;
	    }

	    if (scaleTargetWidth != 0 || scaleTargetHeight != 0)
	    {
	        hasScale = true;
	    }

	    if (waterMarkFile != null)
	    {
	        hasWaterMark = true;
	    }

	    if (chartletFiles != null && chartletFiles.length != 0)
	    {
	        hasChartlet = true;
	    }

	    if (cutDuration != 0 || cutOffset != 0)
	    {
	        hasFileCut = true;
	    }

	    // Zero means the volume is left unchanged. Range checking waits until the volume step is
	    // built.
	    if (volumeLevel != 0)
	    {
	        hasVolume = true;
	    }

	    // Mixing turns off the separate volume step. The mix chain applies volumeLevel to the main
	    // audio itself through "aformat,volume", so keeping both would apply it twice.
	    if (mixAudioFile != null)
	    {
	        hasMixAudio = true;
	        hasVolume = false;
	    }
	    
	    // Any value that differs from the neutral set tested here turns the adjustment on. All
	    // five values are then range checked, each with its own code from 38 to 42.
	    if (contrast !=1.0f || brightness != 0.0f 
	    	|| saturation !=1.0f || sharpness != 0.0f || hue != 0.0f)
	    {
	    	hasColourAdjust = true;
	    	
	    	if (contrast < -0.0f || contrast > 4.0)
	    	{
	    		return 39;
	    	}
	    	
	    	if (brightness < -1.0f || brightness > 1.0f)
	    	{
	    		return 38;
	    	}
	    	
	    	if (saturation < 0.0f || saturation > 2.0f)
	    	{
	    		return 40;
	    	}
	    	
	    	if (sharpness < -4.0f || sharpness > 4.0f)
	    	{
	    		return 41;
	    	}
	    	
	    	if (hue < 0.0f || hue > 360.0f)
	    	{
	    		return 42;
	    	}
	    }

	    // After the branches below, totalDuration holds seconds, and i holds the next FFmpeg input
	    // number for the watermark, chartlets and mix copies.
	    int totalDuration = 0;
	    int i = 0;

	    if (hasSingleMainInput) //检查单个输入文件是否有效
	    {
	        if (inputFile == null)
	        {
	            return 4;
	        }

	        int res = TranscodingNative.FfmpegTranscodingGetInputInfo(inputFile, inputFileInfo);
	        if (res != 0)
	        {
	            return 4;
	        }

	        if (inputFileInfo.iDurationMS <= 0 || inputFileInfo.iVideoWidth <= 0
	                || inputFileInfo.iVideoHeight <= 0)
	        {
	            return 5;
	        }

	        if (inputFileInfo.iHaveAudio == 0 && inputFileInfo.iHaveVideo == 0)
	        {
	            return 8;
	        }

	        videoWidth = inputFileInfo.iVideoWidth;
	        videoHeight = inputFileInfo.iVideoHeight;
	        totalDuration = (int) inputFileInfo.iDurationMS;
	        if (hasFileCut)
	        {
	        	// The cut must fit inside the whole seconds of the file. For example, a 30 500 ms
	        	// file gives 30. Offset 20 with duration 12 reaches 32, which is above 30, so the
	        	// code is 12.
	        	if (cutOffset + cutDuration > totalDuration/1000)
	        	{
	        		return 12;
	        	}
	        	totalDuration = cutDuration; //截取后的时长
	        }
	        else
	        {
	        	// Without a cut, milliseconds are rounded to the nearest second: 12 499 gives 12
	        	// and 12 500 gives 13.
	        	totalDuration += 500;
	        	totalDuration = totalDuration /1000; //ms->s
	        }
	        
	        // The single-input graph starts with its own input label. Because of this, the first
	        // step at index 0 follows it without a ";[vN]" prefix. Setting i to 1 numbers the
	        // overlay and mix inputs after input 0.
	        videoGraph.append("[0:v]"); //单个输入且需要后续做处理
	        i = 1;
	    }

	    // Crop, colour adjustment, watermark, chartlet and fade all act on the picture, so an
	    // input with no video stream gives code 6.
	    if (hasSingleMainInput
	        && (hasCrop || hasColourAdjust || hasWaterMark || hasChartlet || hasFade)
	            && inputFileInfo.iHaveVideo == 0)//检查该输入文件是否有视频
	    {
	        return 6;
	    }

	    if (hasSingleMainInput && (hasVolume || hasMixAudio)
	            && inputFileInfo.iHaveAudio == 0)//检查该输入文件是否有音频
	    {
	        return 7;
	    }

	    // Decides whether the joined audio graph is written. It is also passed to the native call,
	    // which tells it whether audio output exists.
	    boolean hasAudio = true;

	    if (hasSingleMainInput && inputFileInfo.iHaveAudio == 0) //没有音频则没有音频输出
	    {
	        hasAudio = false;
	    }

	    if (hasMultipleMainInputs)
	    {
	        // Each planned step adds one to its chain count. The step at index count-1 writes the
	        // final [v] or [aout] label instead of a numbered one. Crop and scale may later take
	        // back their count when they turn out to be no-ops.
	        videoStreamCount++; //多输入视频必然需要concat
	        audioStreamCount++;
	    }

	    if (hasCrop)
	    {
	    	videoStreamCount++;
	    }
	    
	    if (hasScale)
	    {
	    	videoStreamCount++;
	    }

	    if (hasWaterMark) // 水印的overlay
	    {
	    	videoStreamCount++;
	    }
	    
	    if (hasChartlet) // 贴图的overlay
	    {
	    	videoStreamCount++;
	    }

	    if (hasFade) //淡入淡出
	    {
	        videoStreamCount++;
	    }

	    if (hasVolume) //音量
	    {
	       audioStreamCount++;
	    }

	    if (hasMixAudio) //混音
	    {
	    	audioStreamCount++;
	    }

	    SInputFileInfo[] inputFileStreamInfo;
	    /***********************一个或多个主视频文件拼接--start*********************/
	    if (hasMultipleMainInputs) //多输入视频必然需要concat
	    {
	        // Every main file is probed in order. Any failure returns before a graph is built, and
	        // totalDurationMS adds up the lengths of all files.
	        mainInputCount = inputMainFiles.length;
	        inputFileStreamInfo = new SInputFileInfo[mainInputCount];
	        
	        for (int j = 0; j < mainInputCount; j++) //检查所有输入文件
	        {
	        	inputFileStreamInfo[j] = new SInputFileInfo();
	            
	        	int res = TranscodingNative.FfmpegTranscodingGetInputInfo(inputMainFiles[j],
	        		inputFileStreamInfo[j]);
	            
	            if (res != 0)
	            {
	                return 4;
	            }

	            if (inputFileStreamInfo[j].iDurationMS <= 0
	                    || inputFileStreamInfo[j].iVideoWidth <= 0 
	                        || inputFileStreamInfo[j].iVideoHeight <= 0)
	            {
	                return 5;
	            }

	            if (inputFileStreamInfo[j].iHaveAudio == 0
	                    && inputFileStreamInfo[j].iHaveVideo == 0)
	            {
	                return 8;
	            }

	            totalDurationMS += inputFileStreamInfo[j].iDurationMS; 
	            
	            //输入文件中有水印或者贴图等，必须包含视频
	            if ((hasCrop || hasColourAdjust || hasWaterMark || hasChartlet|| hasFade)
	            		&& inputFileStreamInfo[j].iHaveVideo == 0)
	            {
	                return 6;
	            }
	            
	            //输入文件中有音量或者混音，必须包含音频
	            if ((hasVolume || hasMixAudio)
	            		&& inputFileStreamInfo[j].iHaveAudio == 0)
	            {
	                return 7;
	            }
	            
	            // hasAudio ends true only when every file has audio. The first file sets it, a
	            // later file that differs clears it, and no branch sets it back to true after j is
	            // 0.
	            if (j == 0 && inputFileStreamInfo[j].iHaveAudio == 1) //第一个文件有音频，则后边的文件也需要有音频
	            {
	            	hasAudio = true;
	            }
	            else if ((j == 0 && inputFileStreamInfo[j].iHaveAudio == 0) ||
	            		(j > 0 && inputFileStreamInfo[j].iHaveAudio == 1 && hasAudio == false) ||
	            		(j > 0 && inputFileStreamInfo[j].iHaveAudio == 0 && hasAudio == true))
	            {
	            	hasAudio = false;
	            }
	        }
	        
	        //没有设置编码宽高，则取第一个主文件的宽高做为整体拼接后的宽高
	        if (encodeWidth == 0 && encodeHeight == 0) 
	        {
	        	// For example, joining 1280x720 and 720x1280 with no encode size set produces a
	        	// 1280x720 output. The second clip is then fitted into that frame.
	        	encodeWidth = inputFileStreamInfo[0].iVideoWidth;
	        	encodeHeight = inputFileStreamInfo[0].iVideoHeight;
	        }
	        else if (encodeWidth <= 0 || encodeHeight <= 0) //编码宽高为负或一个为0
	        {
	            return 9;
	        }
	        
	        int mScaleWidth = 0;
	        int mScaleHeight = 0;
	        boolean needPad = false;
	        boolean needCrop = false;
	        boolean needScale = false;
	        int mCropWidth = 0;
	        int mCropHeight = 0;
	        int mCropX = 0;
	        int mCropY = 0;
	        for (int j = 0; j < mainInputCount; j++)
	        {
	        	needPad = false;
	        	needCrop = false;
	        	needScale = false;
	        	// Each clip is fitted into the encode frame without stretching. A wider clip is
	        	// fitted by width, a taller one by height, and an equal aspect ratio is only
	        	// scaled. needScale, needCrop and needPad record which steps this clip needs.
	        	if ((double) inputFileStreamInfo[j].iVideoWidth/inputFileStreamInfo[j].iVideoHeight
	        		> (double) encodeWidth/encodeHeight)
	        	{      /** 源视频比输出视频的宽高比大，则以宽度为准进行缩放或裁剪 **/
	        		// If the height is not a whole number, the width is increased by m until it
	        		// is, and the extra is cropped off. For example, 1366x768 into 640 wide gives
	        		// m=43: scale to 683x384, crop to 640x384 at x=21, then pad at
	        		// y=(480-384)/2=48.
	        		if ((encodeWidth * inputFileStreamInfo[j].iVideoHeight) % inputFileStreamInfo[j].iVideoWidth != 0) 
	        		{	
	        			int m = 0;
	        			while (true) //增大encodeWidth直到以原视频的宽到高的比例满足一个整数
	        			{
	        				if ((encodeWidth + m) * inputFileStreamInfo[j].iVideoHeight % inputFileStreamInfo[j].iVideoWidth == 0)
	        				{
	        					break;
	        				}
	        				m++;
	        			}
	        			
	        			mScaleWidth = encodeWidth + m;
	        			mScaleHeight = mScaleWidth  * inputFileStreamInfo[j].iVideoHeight / inputFileStreamInfo[j].iVideoWidth;
	        			mCropWidth = encodeWidth;
	        			mCropHeight = mScaleHeight;
	        			mCropX = m / 2;
	        			mCropY = 0;
	        			
	        			needCrop = true;
	        		}    				
	        		else
	        		{
	        			//不需要crop,按比例缩放视频为目的视频宽度
	        			mScaleWidth = encodeWidth;
	        			// Example: 1280x720 into 640x480. 640*720/1280 gives exactly 360, so there
	        			// is no crop. The clip scales to 640x360 and is padded at x=0, y=60.
	        			mScaleHeight = encodeWidth  * inputFileStreamInfo[j].iVideoHeight / inputFileStreamInfo[j].iVideoWidth; //按比例缩放
	        			
	        			mCropWidth = 0;
	        			mCropHeight = 0;
	        			mCropX = 0;
	        			mCropY = 0;
	        		}
	        		
	        		if (mScaleWidth == inputFileStreamInfo[j].iVideoWidth) //如果按比例缩放后正好等于源视频宽度，则不做scale操作
	        		{
	        			needScale = false;
	        		}
	        		else
	        		{
	        			needScale = true;
	        		}
	        		
	        		needPad = true; //需要pad以适应整个画面不拉伸
	        	}
	        	else if (((double) inputFileStreamInfo[j].iVideoWidth/inputFileStreamInfo[j].iVideoHeight)
	        			< ((double) encodeWidth/encodeHeight))
	        	{   //源视频比输出视频的宽高比小，则以高度为准来缩放或裁剪
	        		
	        		// Example: 720x1280 into 640x480. 480*720 = 345600, which divides by 1280 to
	        		// give 270, so there is no crop. The clip scales to 270x480 and is padded at
	        		// x=(640-270)/2=185.
	        		if ((encodeHeight * inputFileStreamInfo[j].iVideoWidth) % inputFileStreamInfo[j].iVideoHeight != 0)
	        		{
	        			int m = 0;
	        			while (true) //增大encodeHeight直到以原视频的高到宽的比例满足一个整数
	        			{
	        				if ((encodeHeight + m) * inputFileStreamInfo[j].iVideoWidth % inputFileStreamInfo[j].iVideoHeight == 0)
	        				{
	        					break;
	        				}
	        				
	        				m++;
	        			}
	        				
	        			// Here m raises the height until the width is whole. The clip is scaled to
	        			// (encodeHeight+m) tall, then cropped back to encodeHeight, dropping m/2
	        			// rows at the top.
	        			mCropWidth = (encodeHeight + m) * inputFileStreamInfo[j].iVideoWidth / inputFileStreamInfo[j].iVideoHeight;
	        			mCropHeight = encodeHeight;
	        			mCropX = 0;
	        			mCropY = m/2;
	        			
	        			mScaleWidth = (encodeHeight + m)  * inputFileStreamInfo[j].iVideoWidth / inputFileStreamInfo[j].iVideoHeight;
	        			mScaleHeight = encodeHeight + m;
	        				
	        			needCrop = true;
	        		}
	        		else
	        		{
	        			//不需要crop,按比例缩放视频为目的视频高度
	        			mScaleWidth = inputFileStreamInfo[j].iVideoWidth * encodeHeight / inputFileStreamInfo[j].iVideoHeight; //按比例缩放
	        			mScaleHeight = encodeHeight;
	        			
	        			mCropWidth = 0;
	        			mCropHeight = 0;
	        			mCropX = 0;
	        			mCropY = 0;
	        		}
	        		
	        		if (mScaleHeight == inputFileStreamInfo[j].iVideoHeight)  //如果按比例缩放后正好等于源视频高度，则不做scale操作
	        		{
	        			needScale = false;
	        		}
	        		else
	        		{
	        			needScale = true;
	        		}	
	        			
	        		needPad = true;
	        	}
	        	else  //目的视频的宽高比和源视频相同，尺寸不同时直接scale到目标宽高
	        	{
	        		// With the same aspect ratio, the clip is scaled only when its width differs.
	        		// An identical size passes into the join untouched.
	        		if (inputFileStreamInfo[j].iVideoWidth * encodeHeight == inputFileStreamInfo[j].iVideoHeight * encodeWidth
	        			&& inputFileStreamInfo[j].iVideoWidth != encodeWidth)
	        		{
	        			needScale = true;
	        			needPad = false;
	        			needCrop = false;
	        			
	        			mScaleWidth = encodeWidth;
	        			mScaleHeight = encodeHeight;
	        			mCropWidth = 0;
	        			mCropHeight = 0;
	        			mCropX = 0;
	        			mCropY = 0;
	        		}
	        		else
	        		{
	        			needScale = false;
	        			needPad = false;
	        			needCrop = false;
	        			
	        			mScaleWidth = 0;
	        			mScaleHeight = 0;
	        			mCropWidth = 0;
	        			mCropHeight= 0;
	        			mCropX = 0;
	        			mCropY = 0;
	        		}
	        	}
	        	
	        	//计算总个数
	        	int clipStepCount = 0;
	        	// The count of steps for this clip tells each step whether it is the last one. The
	        	// last step writes [vout j] and the earlier ones write [vinner j_k].
	        	if (videoFadeDuration > 0) {
	        		clipStepCount++;
	        	}
	        	if (needScale) {
	        		clipStepCount++;
	        	}
	        	if (needCrop) {
	        		clipStepCount++;
	        	}
	        	if (needPad) {
	        		clipStepCount++;
	        	}
	        	
	        	// This is the per-clip chain position. A step reads [i:v] when index is 0, and
	        	// otherwise reads [vinner j_(index-1)]. A step advances index only when it writes
	        	// an inner label.
	        	int index = 0;
	        	if (videoFadeDuration > 0)
	        	{
	        		// The fade must be shorter than the clip's whole seconds. A 4 800 ms clip
	        		// counts as 4 seconds, so a fade of 4 gives code 10.
	        		if (videoFadeDuration >= inputFileStreamInfo[j].iDurationMS/1000
	        			|| videoFadeDuration < 0)
	        		{
	        			return 10;
	        		}
	        		
	        		videoFilterGraph.append("["); //输入视频流
	        		videoFilterGraph.append(i);
	        		videoFilterGraph.append(":v]");
	        		
	        		videoFilterGraph.append("fade=t=in:st=0:d=");
	        		videoFilterGraph.append(videoFadeDuration);
	        		videoFilterGraph.append(":alpha=0");
	        		
	        		videoFilterGraph.append(",fade=t=out:st=");
	        		// Fade out starts at the clip length in seconds minus the fade. A 10 s clip
	        		// with a 2 s fade fades out from 8 to 10.
	        		videoFilterGraph.append(inputFileStreamInfo[j].iDurationMS/1000 - videoFadeDuration);
	        		videoFilterGraph.append(":d=");
	        		videoFilterGraph.append(videoFadeDuration);
	        		videoFilterGraph.append(":alpha=0");
	        		
	        		if (clipStepCount - 1 == 0) //作输出的视频流
	        		{
	        			videoFilterGraph.append("[vout");
	        			videoFilterGraph.append(j);
	        		}
	        		else
	        		{
	        			videoFilterGraph.append("[vinner");
		        		videoFilterGraph.append(j);
		        		videoFilterGraph.append("_");
		        		videoFilterGraph.append(index++);
	        		}
	        		
	        		videoFilterGraph.append("]");
	        		videoFilterGraph.append(";");
	        	}
	        	   
	        	if (needScale)
	        	{
	        		//输入视频流
	        		if (index == 0)
	        		{
	        			videoFilterGraph.append("[");
	            		videoFilterGraph.append(i);
	            		videoFilterGraph.append(":v]");
	        		}
	        		else
	        		{
	        			videoFilterGraph.append("[vinner");
	        			videoFilterGraph.append(j);
	        			videoFilterGraph.append("_");
		        		videoFilterGraph.append(index - 1);
		        		videoFilterGraph.append("]");
	        		}
	        		
	        		videoFilterGraph.append(scaleFilter); 
	        		videoFilterGraph.append(mScaleWidth); 
	        		videoFilterGraph.append("x");
	        		videoFilterGraph.append(mScaleHeight);
	        		
	        		if (index < clipStepCount -1) //作输出的视频流
	        		{
	        			videoFilterGraph.append("[vinner");
		        		videoFilterGraph.append(j);
		        		videoFilterGraph.append("_");
		        		videoFilterGraph.append(index++);
	        		}
	        		else
	        		{
	        			videoFilterGraph.append("[vout");
	        			videoFilterGraph.append(j);
	        		}
	        		
	        		videoFilterGraph.append("]");
	        		videoFilterGraph.append(";");
	        	}
	        	   	
	        	if (needCrop)
	        	{
	        		//输入视频流
	        		if (index == 0)
	        		{
	        			videoFilterGraph.append("[");
	            		videoFilterGraph.append(i);
	            		videoFilterGraph.append(":v]");
	        		}
	        		else
	        		{
	        			videoFilterGraph.append("[vinner");
	        			videoFilterGraph.append(j);
	        			videoFilterGraph.append("_");
		        		videoFilterGraph.append(index -1);
		        		videoFilterGraph.append("]");
	        		}
	        		
	        		videoFilterGraph.append(cropFilter); 
	        		videoFilterGraph.append(mCropWidth); 
	        		videoFilterGraph.append(":");
	        		videoFilterGraph.append(mCropHeight); 
	        		videoFilterGraph.append(":");
	        		videoFilterGraph.append(mCropX); 
	        		videoFilterGraph.append(":");
	        		videoFilterGraph.append(mCropY);
	        		
	        		if (index < clipStepCount -1) //作为输出视频流
	        		{
	        			videoFilterGraph.append("[vinner");
		        		videoFilterGraph.append(j);
		        		videoFilterGraph.append("_");
		        		videoFilterGraph.append(index++);
	        		}
	        		else
	        		{
	        			videoFilterGraph.append("[vout");
	        			videoFilterGraph.append(j);
	        		}
	        		
	        		videoFilterGraph.append("]");
	        		videoFilterGraph.append(";");
	        	}
	        	
	        	if (needPad)
	        	{
	        		if (index == 0)
	        		{
	        			videoFilterGraph.append("[");
	            		videoFilterGraph.append(i);
	            		videoFilterGraph.append(":v]");
	        		}
	        		else
	        		{
	        			videoFilterGraph.append("[vinner");
	        			videoFilterGraph.append(j);
	        			videoFilterGraph.append("_");
		        		videoFilterGraph.append(index - 1);
		        		videoFilterGraph.append("]");
	        		}
	        		
	            	videoFilterGraph.append(padFilter); 
	            	videoFilterGraph.append(encodeWidth); 
	            	videoFilterGraph.append(":");
	            	videoFilterGraph.append(encodeHeight); 
	            	videoFilterGraph.append(":");
	            		
	            	if (needCrop) //裁剪过则以裁剪后的宽高计算居中位置
	            	{
	            		videoFilterGraph.append((encodeWidth - mCropWidth) / 2); 
		            	videoFilterGraph.append(":");
		            	videoFilterGraph.append((encodeHeight - mCropHeight) / 2);
	            	}
	            	else
	            	{
	            		videoFilterGraph.append((encodeWidth - mScaleWidth) / 2);
	            		videoFilterGraph.append(":");
	            		videoFilterGraph.append((encodeHeight - mScaleHeight) / 2);
	            	}
	            		
	            	videoFilterGraph.append(":");
	            	videoFilterGraph.append("black");
	            	
	            	// The pre-decrement makes this the same test as index < clipStepCount - 1 in
	            	// the scale and crop steps; clipStepCount is not read again for this clip.
	            	if (index < --clipStepCount) //作为输出视频流
	        		{
	        			videoFilterGraph.append("[vinner");
		        		videoFilterGraph.append(j);
		        		videoFilterGraph.append("_");
		        		videoFilterGraph.append(index++);
	        		}
	        		else
	        		{
	        			videoFilterGraph.append("[vout");
	        			videoFilterGraph.append(j);
	        		}
	        		
	            	videoFilterGraph.append("]");
	            	videoFilterGraph.append(";"); 
	        	}
	        	
	        	//拼接的视频流
	        	if (videoFadeDuration > 0 || needScale || needPad) 
	        	{
	        		// Processed clips enter the join through [vout i]. On this path i equals j,
	        		// because multi-input numbering starts at 0. A clip that needs cropping always
	        		// needs padding, so needCrop is covered by this test.
	        		videoConcatGraph.append("[vout");
	        		videoConcatGraph.append(i); 
	        		videoConcatGraph.append("]");
	        	}
	        	else
	        	{
	        		videoConcatGraph.append("[");
	        		videoConcatGraph.append(i);
	        		videoConcatGraph.append(":v]");
	        	}
	        	
	        	// A leading ";" lets the audio graph be appended straight after the video graph in
	        	// fullGraph.
	        	if (j == 0) //第一个输入，需要加";"与上边的scale部分隔开
	        	{
	        		audioConcatGraph.append(";");
	        	}
	        	
	        	audioConcatGraph.append("[");
	        	audioConcatGraph.append(i);
	        	audioConcatGraph.append(":a]");
	            
	        	//update the input file index
	        	i++;
	        }
	        
        	// For three clips this yields, for example, "[vout0][vout1][2:v]concat=n=3:v=1:a=0"
        	// followed by [v0] or [v].
        	videoConcatGraph.append("concat=n=");
        	videoConcatGraph.append(mainInputCount);
	        
	        videoGraph.append(videoFilterGraph);
	        videoGraph.append(videoConcatGraph);
	        videoGraph.append(":v=1:a=0");
	        
	        videoGraph.append("[v");
	        
	        // [v0] is written when more video steps follow the join. When the join is the only
	        // step, the label is the final [v].
	        if (videoStreamCount - 1 > 0) //总视频流是否大于1
	        {
	        	videoGraph.append(0);
	        }
	        
	        videoGraph.append("]");
	        
	        audioConcatGraph.append("concat=n=");
	        audioConcatGraph.append(mainInputCount);
	        	
	        if (hasAudio)
	        {
	        	audioGraph.append(audioConcatGraph);
	        	audioGraph.append(":v=0:a=1");
	        	
		        audioGraph.append("[a");
		        
		        if (audioStreamCount - 1 > 0) //总音频流是否大于1
		        {
		        	// When a volume or mix step follows, the joined audio becomes [a0]. Otherwise
		        	// the label is written as "[a" plus "out]", which forms the final [aout].
		        	audioGraph.append(0);
		        	audioGraph.append("]");
		        }
		        else
		        {
		        	audioGraph.append("out]");
		        }    	
	        }
	        
	        // Later steps see the joined frame at the encode size. The summed duration is
	        // converted with the same cut-or-round rule used for a single input.
	        videoWidth = encodeWidth;
	        videoHeight = encodeHeight;
	        totalDuration = (int) this.totalDurationMS;
	        if (hasFileCut)
	        {
	        	if (cutOffset + cutDuration > totalDuration/1000)
	        	{
	        		return 12;
	        	}
	        	totalDuration = cutDuration; //截取后的时长
	        }
	        else
	        {
	        	totalDuration += 500;
	        	totalDuration = totalDuration /1000; //ms->s
	        }
	    }
	    /***********************一个或多个主视频文件拼接--end*********************/
	    
	    //多输入时已输出[v0]/[a0]，后续处理从1开始编号
	    int index = hasMultipleMainInputs ? 1 : 0;
	    // Audio steps are numbered separately from video steps. The numbering starts at 1 after a
	    // multi-input join, because that join has already written [a0].
	    int audioIndex = index;
	    
	    if (hasCrop) //设置了裁剪
	    {
	        // For example, on a 1280x720 frame, a crop 800 wide at x 600 reaches 1400, so the code
	        // is 15. The crop values were already rounded up to even numbers by VODProcess.
	        if (cropWidth + cropX > videoWidth || cropHeight + cropY > videoHeight)
	        {
	            return 15;
	        }

	        if (cropWidth <= 0 || cropX < 0 || cropHeight <= 0 || cropY < 0)
	        {
	            return 16;
	        }
	        else
	        {
	            // A crop equal to the whole frame is dropped. Its count is taken back so that the
	            // previous step writes the final label.
	            if (cropWidth == videoWidth && cropHeight == videoHeight
	                    && cropX == 0 && cropY == 0) //裁剪大小与原视频相同，则不裁剪
	            {
	                hasCrop = false;
	                videoStreamCount--;
	            }
	            else
	            {
	                // Every step after the first reads the previous step's [v(index-1)] output.
	                // The first step relies on "[0:v]" already being in the graph.
	                if (index > 0)
	                {
	                    videoGraph.append(";[v");
	                	videoGraph.append(index - 1);
	                	videoGraph.append("]");
	                }
	                
	                videoGraph.append(cropFilterName);
	            	videoGraph.append("=");
	            	videoGraph.append(cropWidth); //宽
	            	videoGraph.append(":");
	            	videoGraph.append(cropHeight); //高
	            	videoGraph.append(":");
	            	videoGraph.append(cropX); //x
	            	videoGraph.append(":");
	            	videoGraph.append(cropY); //y
	            	
	            	videoGraph.append("[v");
	            	
	            	// Only the last video step leaves the number off, which produces the final [v]
	            	// label.
	            	if (index < videoStreamCount - 1)
	            	{
	                	videoGraph.append(index);
	            	}
	            	
	            	videoGraph.append("]");
	            	index++;
	            	videoWidth = cropWidth; //later steps see the cropped frame
	            	videoHeight = cropHeight;
	            }	
	        }
	    }
	    
	    if (hasScale)  //设置了缩放
	    {
	        if (scaleTargetWidth <= 0)  //目标视频宽度为负数或零时错误
	        {
	            return 43; 
	        }
	        
	        if (scaleTargetHeight <= 0) //目标视频高度为负数或零时错误
            {
                return 43;
            }
	        
	        if (hasCrop) //设置了裁剪
	        {
	        	// The scale must keep the cropped aspect ratio. For example, 640x360 to 320x180
	        	// passes, since 640*180 = 360*320. Scaling 1280x720 to 640x480 gives code 44.
	        	if (cropWidth * scaleTargetHeight != cropHeight * scaleTargetWidth) //新的比例错误与原视频比例不符
	        	{
	        		return 44;
	        	}
	        }
	        else
	        {
	        	if (videoWidth * scaleTargetHeight != videoHeight * scaleTargetWidth)//新的比例错误与原视频比例不符
	        	{
	        		return 44;
	        	}
	        }
	        
	        // Scaling to the current size is dropped and its count taken back, in the same way as
	        // a no-op crop.
	        if (scaleTargetWidth == videoWidth && scaleTargetHeight == videoHeight)  //缩放的大小与原视频相同，则不需要缩放
	        {
	            hasScale = false;
	            videoStreamCount--;
	        }
	        else
	        {
	        	if (index > 0)
	            {
	                videoGraph.append(";[v");
	            	videoGraph.append(index - 1);
	            	videoGraph.append("]");
	            }
	            
	            videoGraph.append(scaleFilter);
	        	videoGraph.append(scaleTargetWidth);
	        	videoGraph.append("x");
	        	videoGraph.append(scaleTargetHeight);
	        	
	        	videoGraph.append("[v");
	        	
	        	if (index < videoStreamCount - 1)
	        	{
	            	videoGraph.append(index);
	        	}
	        	
	        	videoGraph.append("]");
	        	index++;
	        	videoWidth = scaleTargetWidth; //later steps see the scaled frame
	        	videoHeight = scaleTargetHeight;
	        }
	    }
	    
	    if (hasWaterMark) //设置了水印
	    {
	    	// The watermark file must probe and must have a picture stream, or the codes are 4 and
	    	// 6. It must also fit inside the current frame, or the code is 17.
	    	int res = TranscodingNative.FfmpegTranscodingGetInputInfo(waterMarkFile, 
	            waterMarkFileInfo);
	    
	    	if (res != 0)
	    	{
	    		return 4;
	    	}

	    	if (waterMarkFileInfo.iHaveVideo == 0)  //水印文件没有视频时错误
	    	{
	    		return 6;
	    	}

	    	if (waterMarkFileInfo.iVideoWidth > videoWidth 
	    			|| waterMarkFileInfo.iVideoHeight > videoHeight) //水印文件比原始视频宽高大，则错误
	    	{
	    		return 17;
	    	}
	    	
	    	// Margins are clamped so that the image stays inside the frame. For example, with a
	    	// 1280-wide frame, a 200-wide image and x of 1200, x becomes 1080.
	    	if (waterMarkX < 0)
	    	{
	    		waterMarkX = 0;
	    	}
	    	
	    	if (waterMarkY < 0)
	    	{
	    		waterMarkY = 0;
	    	}
	    	
	    	if (waterMarkX + waterMarkFileInfo.iVideoWidth > videoWidth)
	    	{
	    		waterMarkX = videoWidth - waterMarkFileInfo.iVideoWidth;
	    	}
	    	
	    	if (waterMarkY + waterMarkFileInfo.iVideoHeight > videoHeight)
	    	{
	    		waterMarkY = videoHeight - waterMarkFileInfo.iVideoHeight;
	    	}
	    	
	    	if (waterMarkOffset < 0)
	    	{
	    		return 18;
	    	}
	    	
	    	if (waterMarkDuration <= 0)
	    	{
	    		return 18;
	    	}
	    	
	    	if (waterMarkMode < 0 || waterMarkMode > 3)
	    	{
	    		return 19;
	    	}
	    	
	    	// A window that runs past the end is shortened, and one that starts at or after the
	    	// end is rejected. With a total of 30 s, offset 25 and duration 10 becomes duration 5,
	    	// while offset 30 gives code 20.
	    	if ((waterMarkDuration + waterMarkOffset) > totalDuration)
	    	{
	    		if (waterMarkOffset >= totalDuration)
	    		{
	    			return 20;
	    		}
	    		
	    		waterMarkDuration = totalDuration - waterMarkOffset;
	    	}
	    	
	    	if (index > 0)
	        {
	            videoGraph.append(";[v");
	        	videoGraph.append(index - 1);
	        	videoGraph.append("]");
	        }
	    	
	        // The watermark is FFmpeg input i. That is input 1 after a single main file, or input
	        // N after N joined files.
	        videoGraph.append("["); //第一个输入参数是水印图片的一帧
	        videoGraph.append(i);
	        videoGraph.append(":0");
	        videoGraph.append("]");
		    
	        videoGraph.append(overlayFilter); //overlay=x:y
		    videoGraph.append("=");
		    
		    // The corner modes convert the margins to top-left coordinates. For example, mode 2 on
		    // a 1280x720 frame with a 200x100 image and margins of 10 gives 1070:610.
		    switch (waterMarkMode) {
			case 0: //左上角
				videoGraph.append(waterMarkX);
				videoGraph.append(":");
				videoGraph.append(waterMarkY);
				break;
				
			case 1: //右上角
				videoGraph.append(videoWidth - waterMarkX - waterMarkFileInfo.iVideoWidth);
				videoGraph.append(":");
				videoGraph.append(waterMarkY);
				break;
				
			case 2://右下角
				videoGraph.append(videoWidth - waterMarkX - waterMarkFileInfo.iVideoWidth);
				videoGraph.append(":");
				videoGraph.append(videoHeight - waterMarkY - waterMarkFileInfo.iVideoHeight);
				break;
				
			case 3://左下角
				videoGraph.append(waterMarkX);
				videoGraph.append(":");
				videoGraph.append(videoHeight - waterMarkY - waterMarkFileInfo.iVideoHeight);
				break;

			default:
				break;
			}
		    
		    videoGraph.append(":");
		    videoGraph.append("format=rgb"); //RGB 格式
		    
		    //设置水印的出现时间
		    if (waterMarkOffset != -1 || waterMarkDuration != -1)
		    {
		    	videoGraph.append(":");
		        videoGraph.append("enable="); //between()  
		        videoGraph.append("'"); 
		        videoGraph.append("between(t,"); 
		        videoGraph.append(waterMarkOffset); 
		        videoGraph.append(",");
		        videoGraph.append(waterMarkOffset + waterMarkDuration);  
		        videoGraph.append(")");
		        videoGraph.append("'");
		    }
		    
		    videoGraph.append("[v"); 
		    
		    if (index < videoStreamCount - 1)
	    	{
				videoGraph.append(index);
	    	}
		    
		    videoGraph.append("]");
		    
		    //update for input file index
		    i++;
		    index++;
	    }
	    
	    if (hasChartlet) //设置了贴图
	    {
	        // Every chartlet file must probe, have video, and fit inside the frame at chartletX
	        // and chartletY. The first failure returns 4, 6 or 21.
	        chartletCount = chartletFiles.length;
	        inputFileStreamInfo = new SInputFileInfo[chartletCount];
	    
	    	//检查贴图和偏移时间等参数
	        for (int k = 0; k < chartletCount; k++)
	    	{
	            inputFileStreamInfo[k] = new SInputFileInfo();
	    		int res = TranscodingNative.FfmpegTranscodingGetInputInfo(chartletFiles[k],
	    			inputFileStreamInfo[k]);
	    		if (res != 0)
	    		{
	    			return 4;
	    		}

	    		if (inputFileStreamInfo[k].iHaveVideo == 0) //贴图没有视频时出错
	    		{
	    			return 6;
	    		}
	    		
	    		if (chartletX < 0 || chartletY < 0
	    			|| chartletX + inputFileStreamInfo[k].iVideoWidth > videoWidth
	    			|| chartletY + inputFileStreamInfo[k].iVideoHeight > videoHeight)
	    		{
	    			return 21;
	    		}
	    	}

	    	if (chartletOffset < 0 || chartletDuration <= 0)
	    	{
	    		return 22;
	    	}
	    	
	    	if (chartletFreq <= 0)
	    	{
	    		return 24;
	    	}
	    	
	    	if (chartletLoop != 0 && chartletLoop != 1)
	    	{
	    		return 25;
	    	}
	    	
	    	if (chartletMode < 0 || chartletMode > 3)
	    	{
	    		return 26;
	    	}
	    	
	    	if (chartletOffset + chartletDuration > totalDuration)
	    	{
	    		return 23;
	    	}
	    	
	    	// A cycle shows each chartlet once. For example, 3 chartlets at a frequency of 2 show
	    	// each one for 0.5 s in a cycle of 1.5 s, and chartlet 1 is visible from 0.5 to 1.0 in
	    	// each cycle.
	    	double loopGap = (double) chartletCount / chartletFreq;
	    	double chartletShowTime = 1.0 / chartletFreq;
	    	
	    	if (index > 0)
	        {
	            videoGraph.append(";[v");
	        	videoGraph.append(index - 1);
	        	videoGraph.append("]");
	        }
	        
	        // The overlays are chained. The first reads the current frame, and each later one
	        // reads [out m] from the one before. Only the last one ends without a label, so the
	        // final [v...] label is added after the loop.
	        for (int m = 0; m < chartletCount; m++) //遍历每个贴图
	        {
	        	if (m > 0)
	        	{
	        		videoGraph.append("[out");
	        		videoGraph.append(m);
	        		videoGraph.append("]");
	        	}
	        	
	            videoGraph.append("["); //第一个输入参数是贴图的第一帧
	            videoGraph.append(i + m);
	            videoGraph.append(":v]");
	            
	    	    videoGraph.append(overlayFilter); //overlay=x:y
	    	    videoGraph.append("=");
			    
	    	    // Modes 1 to 3 measure from the size of the first chartlet for every chartlet.
	    	    switch (chartletMode) {
				case 0: //左上角
					videoGraph.append(chartletX);
					videoGraph.append(":");
					videoGraph.append(chartletY);
					break;
					
				case 1: //右上角
					videoGraph.append(videoWidth - chartletX - inputFileStreamInfo[0].iVideoWidth);
					videoGraph.append(":");
					videoGraph.append(chartletY);
					break;
					
				case 2://右下角
					videoGraph.append(videoWidth - chartletX - inputFileStreamInfo[0].iVideoWidth);
					videoGraph.append(":");
					videoGraph.append(videoHeight - chartletY - inputFileStreamInfo[0].iVideoHeight);
					break;
					
				case 3://左下角
					videoGraph.append(chartletX);
					videoGraph.append(":");
					videoGraph.append(videoHeight - chartletY - inputFileStreamInfo[0].iVideoHeight);
					break;

				default:
					break;
				}
			    
	    	    videoGraph.append(":");
	    	    videoGraph.append("format=rgb"); //RGB 格式
			    
	    	    videoGraph.append(":");
		        videoGraph.append("enable=");
		        videoGraph.append("'");
		        
		        // chartletDuration is already checked to be positive, so this outer window is
		        // always written. Multiplying it by the sum of the cycle terms shows a chartlet
		        // only inside both.
		        if (chartletOffset != 0 || chartletDuration != 0)
		        {
		        	videoGraph.append("between(t,"); 
		        	videoGraph.append(chartletOffset); //用于总时间
		        	videoGraph.append(",");
		        	videoGraph.append(chartletOffset + chartletDuration); //用于总时间
		        	videoGraph.append(")");
		        	videoGraph.append("*("); 
		        }
		        
		        double cycleStart = 0.0;
		        // Example: total 4 s with a 1.5 s gap. The cycle starts are 0, 1.5 and 3.0, so
		        // three between() terms are joined by two '+' signs. With loop 0, only the first
		        // term is written.
		        while (cycleStart < totalDuration)
		        {
		        	videoGraph.append("between(");
		        	videoGraph.append("t,");
		        	videoGraph.append(cycleStart+ m * chartletShowTime); //用于单个cycle
		            videoGraph.append(",");
		            videoGraph.append(cycleStart+ m * chartletShowTime + chartletShowTime); //用于单个cycle
		            videoGraph.append(")");
		            
		            if (chartletLoop == 0) //不循环
		            {
		            	break;
		            }
		            
		            // '+' is added when the next start, cycleStart + loopGap, is still below totalDuration and
		            // so emits another term.
		            if (cycleStart < totalDuration - loopGap)
		            {
		            	videoGraph.append("+"); //the condition is OR
		            }
		            
		        	cycleStart += loopGap;
		        }
		    
		        if (chartletOffset != 0 || chartletDuration != 0)
		        {
		        	videoGraph.append(")");	
		        }
		        
		        videoGraph.append("'");
		        
		        // Every overlay except the last ends with [out m+1]; and a semicolon, so the next
		        // overlay can read it.
		        if (m < chartletCount - 1) //作为输出视频流
		        {
		        	videoGraph.append("[out");
		        	videoGraph.append(m + 1);
		        	videoGraph.append("]");
		        	videoGraph.append(";");
		        }
	        }
	        
		    videoGraph.append("[v");
		    
		    if (index < videoStreamCount - 1)
	    	{
		    	videoGraph.append(index);
	    	}
		    
		    videoGraph.append("]");
	        
		    //update for input file index
	    	index++;
		    // Mix-track copies are numbered after the chartlet inputs.
		    i+= chartletCount;
	    }
	    
	    if (hasFade) //淡入淡出
	    {
	    	// This fade spans the whole output. For 20 s and a 3 s fade, it fades in at 0 and out
	    	// at 17. With a cut at offset 10 lasting 20 s, the times shift to 10 and 27.
	    	if (videoFadeDuration > totalDuration)
	    	{
	    		return 27;
	    	}

	    	if (videoFadeDuration < 0)
	    	{
	    		return 28;
	    	}
	    	
	    	if (index > 0)
            {
                videoGraph.append(";[v");
            	videoGraph.append(index - 1);
            	videoGraph.append("]");
            }//淡入
	    	
	    	videoGraph.append("fade=t=in:st=");// in type
	    	
	    	 
	    	if(hasFileCut)
	    	{
	    		videoGraph.append(cutOffset);
	    	}
	    	else
	    	{
	    		videoGraph.append("0");
	    	}
	    	
	    	videoGraph.append(":d=");
	    	videoGraph.append(videoFadeDuration);
	    	
	    	videoGraph.append(",fade=t=out:st=");// out type
	        
	        if(hasFileCut)
	        {
	            videoGraph.append(cutOffset + totalDuration - videoFadeDuration);
	        }
	        else
	        {
	            videoGraph.append(totalDuration - videoFadeDuration);
	        }
	    	
	    	videoGraph.append(":d=");
	    	videoGraph.append(videoFadeDuration);
	    	
	    	videoGraph.append("[v");
	    	
	    	if (index < videoStreamCount - 1)
	    	{
	    		videoGraph.append(index);
	    	}
	    	
	    	videoGraph.append("]");
	    }

	    // With no video steps, a one-input concat still produces a [v] label. That graph is used
	    // only if outBitrate later forces video output.
	    if (videoStreamCount == 0)  //没有视频输出
	    {
	    	videoGraph.append("concat=n=1:v=1:a=0");
	        videoGraph.append("[v]");
	        hasVideoOutput = false;
	    }
	    else //有视频输出
	    {
	    	hasVideoOutput = true;
	    }
	    
	    if (hasVolume) //设置了音量
	    { 
	    	if (volumeLevel < 0 || volumeLevel > 2f)
	    	{
	    		return 36;
	    	}
	    	
	    	// The volume step reads the joined [a(audioIndex-1)] or the raw [0:a]. It writes [aN];
	    	// when a mix step follows, and [aout] otherwise.
	    	if (audioIndex > 0)
            {
                audioGraph.append(";[a");
            	audioGraph.append(audioIndex - 1);
            	audioGraph.append("]");
            }
	    	else
	    	{
	    		audioGraph.append(";[0:a]");
	    	}
	    	
	    	audioGraph.append("volume=");
	    	audioGraph.append(volumeLevel);
	    	audioGraph.append("[a");
	    	
	    	if (audioIndex < audioStreamCount - 1)
	    	{
	    		audioGraph.append(audioIndex);
	    		audioGraph.append("];");
	    	}
	    	else
	    	{
	    		audioGraph.append("out]");
	    	}
	    	
	    	audioIndex++;
	    }
	    
	    if (hasMixAudio) //是否是混音
	    {
	    	// Main audio and every mix copy are resampled to the same rate before amix combines
	    	// them.
	    	int outSample = 44100;
	    	if (mixAudioFile != null)
	    	{
	    		int res = TranscodingNative.FfmpegTranscodingGetInputInfo(mixAudioFile, 
	    				mixAudFileInfo);
		    
	    		if (res != 0)
	    		{
	    			return 4;
	    		}
	    		
	    		mixAudioDurationMs = mixAudFileInfo.iDurationMS;

	    		if (mixAudFileInfo.iHaveAudio == 0) //混音文件没音频
	    		{
	    			return 7;
	    		}
	    	}

	    	if (volumeLevel < 0 || mixAudioVolume < 0)
	    	{
	    		return 13;
	    	}

	    	if (audioIndex > 0)
            {
                audioGraph.append(";[a");
            	audioGraph.append(audioIndex - 1);
            	audioGraph.append("]");
            }
	    	else
	    	{
	    		audioGraph.append(";[0:a]");
	    	}
	    	
	    	// The main audio leaves this step as [ainner0], the first amix input.
	    	audioGraph.append("aformat=sample_rates=");
	    	audioGraph.append(outSample);
	    	audioGraph.append(",");
	    	audioGraph.append("volume=");
	    	audioGraph.append(volumeLevel);
	    	audioGraph.append("[ainner0");
	    	audioGraph.append("];");
	    	
	    	// A fade longer than the output is rejected before the mix chain is built.
	    	if (audioFadeDuration > totalDuration)
	    	{
	    		return 14;
	    	}
	        
	        // The mix track is looped by feeding the same file audioLoopCount times as separate
	        // inputs and concatenating them. Example: 25 s of output and a 10 s track give 25000 /
	        // 10000 + 1 = 3 copies, 30 s in all; counted in ms, a track under a second loops too.
	        if (totalDuration > mixAudioDurationMs / 1000)
	        {
	        	audioLoop = true;
	        	audioLoopCount = (int) (totalDuration * 1000L / mixAudioDurationMs + 1);
          
	        	if (audioFadeDuration < 0) 
	        	{
	        		return 14;
	        	}

	        	audioFilterGraph.append("afade=t=in:st=0:d=");
	            audioFilterGraph.append(audioFadeDuration);
	            audioFilterGraph.append(",afade=t=out:st=");
	            // Fade out starts at the track's whole seconds minus the fade. A 10 s track with a
	            // 2 s fade fades out from 8.
	            audioFilterGraph.append(mixAudioDurationMs / 1000 - audioFadeDuration);
	            audioFilterGraph.append(":d=");
	            audioFilterGraph.append(audioFadeDuration);
	            audioFilterGraph.append(",aformat=sample_rates=");
	        	audioFilterGraph.append(outSample);
	        	audioFilterGraph.append(",");
	        	audioFilterGraph.append("volume=");
	        	audioFilterGraph.append(mixAudioVolume);
	        }
	        else
	        {
	        	audioLoop = false;
	        	audioLoopCount = 1;
	        	if (audioFadeDuration >= 0) 
		        {
		        	audioFilterGraph.append("afade=t=in:st=0:d=");
		            audioFilterGraph.append(audioFadeDuration);
		            audioFilterGraph.append(",afade=t=out:st=");
		            audioFilterGraph.append(mixAudioDurationMs / 1000 - audioFadeDuration);
		            audioFilterGraph.append(":d=");
		            audioFilterGraph.append(audioFadeDuration);
		            audioFilterGraph.append(",aformat=sample_rates=");
		        	audioFilterGraph.append(outSample);
		        	audioFilterGraph.append(",");
		        	audioFilterGraph.append("volume=");
		        	audioFilterGraph.append(mixAudioVolume);
		        }
	        }
	        
	        // This collects [ainner1]..[ainnerN], so the concat below receives every copy in
	        // order.
	        StringBuilder loopLabel = new StringBuilder();
	        
        	for (int m = 0; m < audioLoopCount; m++) //遍历次数
        	{
        		StringBuilder copyLabel = new StringBuilder();
        		copyLabel.append("[ainner");
        		copyLabel.append(m + 1);
        		copyLabel.append("]");
        		
        		loopLabel.append(copyLabel.toString());
        		loopLabel.append(" ");
        		
        		// Copy m reads input i+m. With one main file and no overlays, three copies are
        		// inputs 1, 2 and 3, labelled [ainner1] to [ainner3].
        		audioGraph.append("[" + (i+m) + ":a]");
        		audioGraph.append(" ");
        		audioGraph.append(audioFilterGraph.toString());
        		audioGraph.append(copyLabel.toString());
        		audioGraph.append(";");
        	}

	        audioGraph.append(loopLabel.toString());
	        audioGraph.append(" ");
	        audioGraph.append("concat=");
	        audioGraph.append("n=");
	        audioGraph.append(audioLoopCount);
	        audioGraph.append(":v=0:a=1");
	        
	        // The concatenated copies become [aloop]. Both branches below then place [ainner0] and
	        // [aloop] in front of amix.
	        audioGraph.append(audioLoopLabel);
	        
	        if (audioLoop)
	        {
	        	audioGraph.append(";[ainner");
		        audioGraph.append(0); //main audio stream
		        audioGraph.append("]");
		        audioGraph.append(audioLoopLabel.toString());
	        }
	        else
	        {
	        	audioGraph.append(";[ainner");
		        audioGraph.append(0); //main audio stream
		        audioGraph.append("]");
		        audioGraph.append("[aloop]");
	        }
	        
	        // duration=first makes the output as long as the main audio, so extra looped audio is
	        // dropped.
	        audioGraph.append("amix=inputs=2:duration=first:dropout_transition=2[aout]");
	    }
	    else if (audioIndex == 0 && hasAudio)
	    {
	    	// Without a volume step, a mix or a multi-input join, a one-input concat still
	    	// produces the [aout] label for audio.
	    	audioGraph.append(";[0:a]concat=n=1:v=0:a=1[aout]");
	    }
	    
	    if (outBitrate > 0) //强制更新hasVideoOutput
	    {
	    	hasVideoOutput = true;
	    }
	    
	    if (hasVideoOutput)
	    {
	    	fullGraph.append(videoGraph);
	    }
	    
	    fullGraph.append(audioGraph);
	    
	    if (hasFileCut) //有视频切割
	    {
	    	// The cut offset is written as 00:MM:SS. For example, 75 seconds gives 00:01:15, and
	    	// the duration goes to -t as plain seconds.
	    	int minOffset = cutOffset / 60;
	    	int secOffset = cutOffset % 60;
	    	//00:00:40
	    	StringBuilder offsetMinBuffer = new StringBuilder();
	    	StringBuilder offsetSecBuffer = new StringBuilder();
	    	
	    	if (minOffset < 10)
	    	{
	    		offsetMinBuffer.append("0");
	    	}
	    
	    	offsetMinBuffer.append(minOffset);
	    	
	    	if (secOffset < 10)
	    	{
	    		offsetSecBuffer.append("0");
	    	}
	    	offsetSecBuffer.append(secOffset);
	    	
	    	startTimeArgs.append("00");
	    	startTimeArgs.append(":");
	    	startTimeArgs.append(offsetMinBuffer.toString());
	    	startTimeArgs.append(":");
	    	startTimeArgs.append(offsetSecBuffer.toString());
	    	
	    	durationValueArgs.append(cutDuration);
	    }

	    if (hasVideoOutput == false)
	    {
	    	useHardwareEncoder = false;
	    }

	    // When outBitrate is positive, hasVideoOutput is forced true just above. This return is
	    // therefore reached only with video steps and no bitrate.
	    if (hasVideoOutput && outBitrate <= 0) //视频输出
	    {
	    	return 37;
	    }
	    
	    if (hasVideoOutput && outBitrate > 0)
	    {
	        bitrateValue.append(outBitrate);
	    }

	    if (useHardwareEncoder || hasColourAdjust)
	    {
	    	mediaCodec = new lsVideoMediaCodec(); //硬编或明暗调节
	    }

	    if (useHardwareEncoder)
	    {
	        //hardware encoding parammeters
	        if (hasCrop) //裁剪的硬编参数
	        {
	        	// The result of initEncoder replaces the flag, so encoderStarted below is set only
	        	// when initialisation succeeded.
	        	useHardwareEncoder = mediaCodec.initEncoder(cropWidth, cropHeight, outBitrate);
	        }
	        else
	        {
	        	useHardwareEncoder = mediaCodec.initEncoder(videoWidth, videoHeight, outBitrate);
	        }
	    }
	    
	    if (useHardwareEncoder) //启动硬件编码
	    {
	        encoderStarted = true;
	    }
	    
	    // The adjuster is sized to the cropped frame when cropping, and to videoWidth by
	    // videoHeight otherwise.
	    if (hasColourAdjust) //明暗调节
	    {
	    	if (hasCrop) //裁剪后的宽高
	        {
	    		mediaCodec.initColourAdjust(context, cropWidth, cropHeight);
	        }
	        else
	        {
	        	mediaCodec.initColourAdjust(context, videoWidth, videoHeight);
	        }
	    	
	    	mediaCodec.setColourAdjust(brightness, contrast, saturation, hue, sharpness);
	    }
	    
        // All tokens and the graph are passed as separate strings together with the flags. Its
        // result decides success or code 11.
        int transRet = TranscodingNative.FfmpegShortVideoProcess(hasSingleMainInput,
		   inputFile, hasMultipleMainInputs, inputMainFiles, mainInputCount, 
		   hasWaterMark, waterMarkFile, hasChartlet, chartletFiles, chartletCount, 
		   hasVolume, hasMixAudio, mixAudioFile, audioLoopCount, outputFile, 						
		   inputArgs.toString(), formatArgs.toString(),
		   overwriteArgs.toString(),
		   filterComplexArgs.toString(),
		   fullGraph.toString(), mapArgs.toString(),
		   videoOutLabel.toString(), audioOutLabel.toString(),
		   videoCodecArgs.toString(),
		   videoEncoderName.toString(),
		   pixelFormatArgs.toString(),
		   pixelFormatValue.toString(),
		   bitrateArgs.toString(),
		   bitrateValue.toString(), hasFileCut, seekArgs.toString(),
		   startTimeArgs.toString(), 
		   durationArgs.toString(),
		   durationValueArgs.toString(),
		   totalDuration, 
		   hasVideoOutput, 
		   useHardwareEncoder,
		   hasColourAdjust,
		   hasAudio,
		   mediaCodec);
        
	    // Progress is reported once, as complete, after the native call returns, whatever its
	    // result.
	    if (callBack != null)
	    {
	    	Log.d(TAG, " manual process totalDuration = " + totalDuration);
	    	callBack.progress(totalDuration, totalDuration);
	    }
	    
	    // A failed run removes any partial output file and maps every native error to code 11.
	    if (transRet != 0) //转码失败删除无效文件
		{
			File file = new File(outputFile); 
			
			if (file.exists()) 
			{ 
				file.delete(); 
			}
		
			return 11;
		}

	    return 0;
	}
	/**
	 * VOD转码主过程，调用者请在子线程中调用
	 * 
	 * @param inputFilePara
	 *            {@link InputFilePara}
	 * @param waterMarkPara
	 *            {@link WaterMarkPara}
	 * @param chartletPara
	 *            {@link ChartletPara}
	 * @param cropPara
	 *            {@link CropPara}
	 * @param scalePara
	 *            {@link ScalePara}
	 * @param fileCutPara
	 *            {@link FileCutPara}
	 * @param mixAudioPara
	 *            {@link MixAudioPara}
	 * @param colourAdjustPara
	 *            {@link ColourAdjustPara}
	 * @param transcodePara
	 *            {@link TranscodePara}
	 * @param outputFilePara
	 *            {@link OutputFilePara}
	 * @param context
	 *            上下文
	 * @return 具体的错误码
	 */
	@Override
	public final int VODProcess(InputFilePara inputFilePara,
			WaterMarkPara waterMarkPara, ChartletPara chartletPara,
			CropPara cropPara, ScalePara scalePara, FileCutPara fileCutPara, MixAudioPara mixAudioPara,
			ColourAdjustPara colourAdjustPara, TranscodePara transcodePara,
			OutputFilePara outputFilePara, Context context) {
		// 鉴权处理
		if (!AuthManager.Holder.INSTANCE.verified) {
			// init must have succeeded first. Without that, no state is touched and -1 is
			// returned.
			lsLogUtil.instance().e(TAG, "VODProcess but not verify : ");
			return -1;
		}

		// This is checked before the lock, so a missing output path returns 3 without taking the
		// processing flag.
		if (outputFilePara == null || outputFilePara.getOutputFile() == null) //输出文件参数为空
		{
			return 3;
		}
		
		// Only one job runs at a time per instance: a call made while a transcode or snapshot is
		// running returns 1. The flag is checked and set as one step, and cleared at the end of
		// this method.
		synchronized (this) {
			if (processing)
			{
				return 1;
			}

			processing = true;
		}
		int ret;
		try {
			//转码参数检查和配置
			String[] inputMainFileArray = inputFilePara.getInputMainFileArray();//获取输入文件参数
			// All parameter objects are read here, inside the try block, so the finally block
			// still clears the processing flag if reading them throws.
			int videoFadeDuration = inputFilePara.getVideoFadeDuration();
			int videoEncodeWidth = inputFilePara.getVideoEncodeWidth();
			int videoEncodeHeight = inputFilePara.getVideoEncodeHeight();

			String waterMarkFile = waterMarkPara.getWaterMarkFile(); //获取水印参数
			int waterMarkMode = waterMarkPara.getWaterMarkMode();
			int waterMarkX = waterMarkPara.getxPos();
			int waterMarkY = waterMarkPara.getyPos();
			int waterMarkOffset = waterMarkPara.getWaterMarkOffset();
			int waterMarkDuration = waterMarkPara.getWaterMarkDuration();

			String[] chartletFiles = chartletPara.getChartletFileArray(); //获取贴图参数
			int chartletMode = chartletPara.getChartletMode();
			int chartletFreq = chartletPara.getChartletFreq();
			int chartletLoop = chartletPara.getChartletLoop();
			int chartletX = chartletPara.getxChartletPos();
			int chartletY = chartletPara.getyChartletPos();
			int chartletOffset = chartletPara.getChartletOffset();
			int chartletDuration = chartletPara.getChartletDuration();

			int cropX = cropPara.getxPos();//获取裁剪参数
			int cropY = cropPara.getyPos();
			int cropWidth = cropPara.getCropTargetWidth();
			int cropHeight = cropPara.getCropTargetHeight();

			int scaleTargetWidth = scalePara.getScaleTargetWidth();//获取缩放参数
			int scaleTargetHeight = scalePara.getScaleTargetHeight();

			int cutOffset = fileCutPara.getOffset();//获取视频裁剪参数
			int cutDuration = fileCutPara.getDuration();

			String mixAudioFile = mixAudioPara.getInputSecondaryFile(); //获取混音参数
			float volumeLevel = mixAudioPara.getVolumeLevel();
			float mixAudioVolumeLevel = mixAudioPara.getMixAudioVolumeLevel();
			int audioFadeDuration = mixAudioPara.getAudioFadeDuration();

			float brightness = colourAdjustPara.getBrightness();//获取明暗调节参数
			float contrast = colourAdjustPara.getContrast();
			float saturation = colourAdjustPara.getSaturation();
			float sharpenness = colourAdjustPara.getSharpenness();
			float hue = colourAdjustPara.getHue();

			int outBitrate = transcodePara.getOutBitrate();//获取输出参数
			TranscodingNative.NativeCallBack callBack = transcodePara.getCallBack();
			String outputFile = outputFilePara.getOutputFile();

	        /*********************初始化UI参数********************/
	        hasSingleMainInput = false;
	        // The flags are cleared because buildAndRunTranscode only ever sets them to true.
	        // Without this reset, a feature from the previous run would carry over.
	        hasMultipleMainInputs = false;
	        hasWaterMark = false;
	        hasChartlet = false;
	        hasCrop = false;
	        hasScale = false;
	        hasColourAdjust = false;
	        hasFade = false;
	        hasFileCut = false;
	        hasVolume = false;
	        hasMixAudio = false;
	        hasVideoOutput = false;
	        encoderStarted = false;
        
	        /***********************输入参数赋值*********************/
	        inputMainFiles = inputMainFileArray; //主文件
        
	        this.videoFadeDuration = videoFadeDuration; //淡入淡出时长
			this.encodeWidth = videoEncodeWidth; //编码视频宽高
			this.encodeHeight = videoEncodeHeight;
		
			this.cropX = cropX; //裁剪
			this.cropY = cropY;
			this.cropWidth = cropWidth;
			this.cropHeight = cropHeight;
		
			this.scaleTargetWidth = scaleTargetWidth; //缩放
			this.scaleTargetHeight = scaleTargetHeight;
		
			//调整宽高为偶数
			if (this.encodeWidth % 2 != 0)
			{
				// Odd sizes are rounded up, so 641 becomes 642. A crop of 1279 on a 1280 frame
				// becomes 1280, which then needs x of 0 to pass the bounds check.
				this.encodeWidth +=1;
			}
		
			if (this.encodeHeight % 2 != 0)
			{
				this.encodeHeight +=1;
			}
		
			if (this.cropWidth % 2 != 0)
			{
				this.cropWidth +=1;
			}
		
			if (this.cropHeight % 2 != 0)
			{
				this.cropHeight +=1;
			}
        
	        this.waterMarkFile = waterMarkFile; //水印
			this.waterMarkMode = waterMarkMode;
			this.waterMarkX = waterMarkX;
			this.waterMarkY = waterMarkY;
			this.waterMarkOffset = waterMarkOffset;
			this.waterMarkDuration = waterMarkDuration;
		
			this.chartletFiles = chartletFiles;//贴图
			this.chartletMode = chartletMode;
			this.chartletFreq = chartletFreq;
			this.chartletLoop = chartletLoop;
			this.chartletX = chartletX;
			this.chartletY = chartletY;
			this.chartletOffset = chartletOffset;
			this.chartletDuration = chartletDuration;
		
			this.cutOffset = cutOffset; //文件切割
			this.cutDuration = cutDuration;
		
			this.mixAudioFile = mixAudioFile;//混音
			this.volumeLevel = volumeLevel;
			this.mixAudioVolume = mixAudioVolumeLevel;
			this.audioFadeDuration = audioFadeDuration;
		
			this.brightness = brightness; //明暗调节
			this.contrast = contrast;
			this.saturation = saturation;
			this.sharpness = sharpenness;
			this.hue = hue;
        
	        this.useHardwareEncoder = false;
	        this.outBitrate = outBitrate; //输出码率
	        this.outputFile = outputFile; //输出文件
	        /*********************************************************/
        
	        //去除文件名获取输出目录
	        createOutputDirs(null, this.outputFile);//检查输出目录是否存在，若没有则创建
	        // buildAndRunTranscode passes this context to initColourAdjust.
	        this.context = context; //上下文

	        /*********************初始化命令行参数********************/
	        inputArgs.delete(0, inputArgs.length());                 /**< -i */
	    	// The builders are instance fields reused across runs. Clearing them first stops the
	    	// previous run's tokens and graph text from being appended to.
	    	formatArgs.delete(0, formatArgs.length());		 	/**< -f */
	    	overwriteArgs.delete(0, overwriteArgs.length());		/**< -y */
	    	filterComplexArgs.delete(0, filterComplexArgs.length());	/**< -filter_complex */
	    	mapArgs.delete(0, mapArgs.length());
	    	videoOutLabel.delete(0, (videoOutLabel.length()));
	    	audioLabel.delete(0, audioLabel.length());
	    	audioMixLabel.delete(0, audioMixLabel.length());
	    	overlayFilter.delete(0, overlayFilter.length());
	    	cropFilterName.delete(0, cropFilterName.length());
	    	seekArgs.delete(0, seekArgs.length());					/**< -ss */
	    	startTimeArgs.delete(0, startTimeArgs.length());
	    	durationArgs.delete(0, durationArgs.length());		/**< -t */
	    	durationValueArgs.delete(0, durationValueArgs.length());	/**< 具体的时长值 */
	    	scaleFilter.delete(0, scaleFilter.length());
	    	cropFilter.delete(0, cropFilter.length());
	    	padFilter.delete(0, padFilter.length());
	    	videoGraph.delete(0, videoGraph.length());
	    	audioGraph.delete(0, audioGraph.length());
	    	fullGraph.delete(0, fullGraph.length());
	    	audioLoopLabel.delete(0, audioLoopLabel.length());
	    	audioOutLabel.delete(0, audioOutLabel.length());
    	
	    	videoFilterGraph.delete(0, videoFilterGraph.length());
	    	audioFilterGraph.delete(0, audioFilterGraph.length());
	    	videoConcatGraph.delete(0, videoConcatGraph.length());
	    	audioConcatGraph.delete(0, audioConcatGraph.length());
    	
	    	videoCodecArgs.delete(0, videoCodecArgs.length());		/**< -c:v */
	    	videoEncoderName.delete(0, videoEncoderName.length());	/**< libopenh264 */
	    	pixelFormatArgs.delete(0, pixelFormatArgs.length());	/**< -pix_fmt */
	    	pixelFormatValue.delete(0, pixelFormatValue.length());	/**< 具体的像素格式值 */
	    	bitrateArgs.delete(0, bitrateArgs.length());		 	/**< -b:v */
	    	bitrateValue.delete(0, bitrateValue.length()); 	 	/**< 具体的值 */
        
	        // Each builder is refilled with its fixed token. scaleFilter, cropFilter and padFilter
	        // hold only prefixes, and the graph code appends the sizes after them.
	        inputArgs.append("-i"); //输入
	    	formatArgs.append("-f");
	    	overwriteArgs.append("-y"); //覆盖已存在文件
	        filterComplexArgs.append("-filter_complex"); //多媒体文件处理
	    	mapArgs.append("-map"); //映射
	    	videoOutLabel.append("[v]");
	    	audioLabel.append("[a]");
	    	audioMixLabel.append("[aout]");
	    	overlayFilter.append("overlay"); //水印
	    	cropFilterName.append("crop"); //裁剪
	        seekArgs.append("-ss"); //截取
	        durationArgs.append("-t"); //时长
	        scaleFilter.append("scale="); //宽高
	        cropFilter.append("crop=");
	        padFilter.append("pad=");
	        audioLoopLabel.append("[aloop]");
	    	audioOutLabel.append("[aout]");
    	
	    	videoCodecArgs.append("-c:v");
	        videoEncoderName.append("libopenh264");
	    	pixelFormatArgs.append("-pix_fmt");
	    	pixelFormatValue.append("yuv420p");
	    	bitrateArgs.append("-b:v");
	    	/*****************初始化命令行参数 done**************************/

	        videoStreamCount = 0;
	        // buildAndRunTranscode only increments these counts and adds to the duration, so each
	        // run starts from zero.
	        audioStreamCount = 0;
	        totalDurationMS = 0;

	        /**
	         * init ffmpeg
	         */
	        TranscodingNative.FfmpegTranscodingInit(callBack);
        
	        // The callback is fetched again from transcodePara and passed in. buildAndRunTranscode
	        // reports final progress through it.
	        ret = buildAndRunTranscode(transcodePara != null ? transcodePara.getCallBack() : null);
		} finally {
	        // Cleanup runs whatever ret is, also when an exception ends the job. Native state is
	        // released, and the encoder is stopped only if it was started.
	        inputFile = null;
	        this.waterMarkFile = null;
	        // Native state is released on every exit from the try block, matching the init call
	        // above.
	        TranscodingNative.FfmpegUninitTranscoding();
        
	        /*****************清除命令行参数**************************/
	        if (useHardwareEncoder && encoderStarted && mediaCodec != null)
	        {
	            // The encoder is stopped and released only when it was initialised during this
	            // run.
	            if (mediaCodec.encoder != null)
	            {
	            	mediaCodec.encoder.stop();
	            	mediaCodec.encoder.release();
	            	mediaCodec.encoder = null;
	            }
	        }
        
	        useHardwareEncoder = false;
	        encoderStarted = false;

	    	if (hasColourAdjust && mediaCodec != null)
	    	{
	    		if (mediaCodec.colourAdjuster != null)
	    		{
	    			// unInit on the colour adjuster is called only on API 21 and above. The
	    			// reference is dropped on all versions.
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	            	{	
	    				mediaCodec.colourAdjuster.unInit();
	            	}
    			
	    			mediaCodec.colourAdjuster = null;
	    		}
	    	}
    	
	    	hasColourAdjust = false;
	    	// Clearing the flag last keeps a new job from starting while the cleanup above is
	    	// still running.
	    	processing = false;
		}
        return ret;
	}
	
	/**
	 * 停止VOD转码工作
	 */
	@Override
	public final void stopVODProcess() {
		// 鉴权处理
		if (!AuthManager.Holder.INSTANCE.verified) {
			// Without a verified token, the call returns without interrupting anything.
			lsLogUtil.instance().e(TAG, "stopVODProcess but not verify : ");
			return;
		}

		// The volatile flag is read without the lock, because this is called from a thread other
		// than the one running the job.
		if (processing) {
			TranscodingNative.FfmpegTranscodingInterrupt();

			// 删除输出视频
			String outputFile = this.outputFile;
			// The path is copied to a local first, so the null check and the delete use the same
			// value even if the job clears the field.
			if (outputFile != null) {
				File f = new File(outputFile);
				f.delete();
			}
		}
	}

	/**
	 * 视频快照主过程，调用者请在子线程中调用
	 * 
	 * @param snapshotPara
	 *            {@link SnapshotPara}
	 * @return 具体的错误码
	 */
	@Override
	public final int snapShot(SnapshotPara snapshotPara) {
		// 鉴权处理
		if (!AuthManager.Holder.INSTANCE.verified) {
			lsLogUtil.instance().e(TAG, "snapShot but not verify : ");
			return -1;
		}

		synchronized (this) {
			// These checks run under the lock. A missing input returns 2 and a missing output
			// returns 3, both before the processing flag is taken.
			if (snapshotPara == null || snapshotPara.getInputFile() == null) {
				return 2;
			} else if (snapshotPara.getOutputFile() == null) {
				return 3;
			} else if (processing) {
				return 1;
			}

			processing = true;
		}
		// 11 is the fallback. Every path through the loop below assigns its own code before
		// reaching the cleanup.
		int ret = 11;
		// 获取输入参数
		String inputFile = snapshotPara.getInputFile();
		float snapshotOffset = snapshotPara.getOffset();
		float snapshotDuration = snapshotPara.getDuration();
		float snapshotInterval = snapshotPara.getInterval();
		int snapshotPicWidth = snapshotPara.getPicWidth();
		int snapshotPicHeight = snapshotPara.getPicHeight();
		String outputFile = snapshotPara.getOutputFile();
		TranscodingNative.NativeCallBack callBack = snapshotPara.getCallBack();

		/*********************初始化UI参数********************/
		this.inputFile = inputFile; // 输入文件
		// The snapshot settings are stored in fields, because the checks below adjust the offset
		// and duration in place.
		this.snapshotOffset = snapshotOffset; // 开始偏移时间
		this.snapshotDuration = snapshotDuration; // 快照时长s
		this.snapshotInterval = snapshotInterval; // 每秒快照间隔
		this.snapshotPicWidth = snapshotPicWidth; // 输出快照图片的宽
		this.snapshotPicHeight = snapshotPicHeight; // 输出快照图片的高
		this.outputFile = outputFile; // 输出快照文件
		/*********************************************************/

		 //去除文件名获取输出目录
		createOutputDirs(null, this.outputFile);//检查输出目录是否存在，若没有则创建
		
		// 初始化命令行参数
		inputArgs.delete(0, inputArgs.length()); /** < -i */
		// Only the builders that snapShot uses are cleared and refilled. The transcoding builders
		// are left as they are.
		formatArgs.delete(0, formatArgs.length());  /** < -f */
		overwriteArgs.delete(0, overwriteArgs.length());  /** < -y */
		seekArgs.delete(0, seekArgs.length()); /** < -ss */
		durationArgs.delete(0, durationArgs.length()); /** < -t */
		durationValueArgs.delete(0, durationValueArgs.length()); /** < 具体的时长值 */
		frameCountArgs.delete(0, frameCountArgs.length()); /** < 帧数*/
		videoFilterArgs.delete(0, videoFilterArgs.length()); /** < -vf */
		scaleFilter.delete(0,scaleFilter.length());
		frameRateValue.delete(0, frameRateValue.length()); /** < FPS value */
		frameRateArgs.delete(0, frameRateArgs.length()); /** < -r */
		imageCodecName.delete(0, imageCodecName.length()); /** < image codec name */
        imageFormatName.delete(0, imageFormatName.length()); /** < image format name */
        snapshotSeekArgs.delete(0, snapshotSeekArgs.length()); /** < snapshot seek args */
         
		inputArgs.append("-i"); // 输入
		formatArgs.append("-f"); //输入格式
		overwriteArgs.append("-y"); //覆盖已存在文件
		seekArgs.append("-ss"); // 截取
		durationArgs.append("-t"); // 时长
		frameCountArgs.append("-vframes"); //输出之前处理的总帧数
		videoFilterArgs.append("-vf"); //设置滤镜
		scaleFilter.append("scale="); // 宽高
		frameRateArgs.append("-r"); //帧率
		imageCodecName.append("mjpeg");
		imageFormatName.append("image2");
		
		/**
		 * init ffmpeg
		 */
		TranscodingNative.FfmpegTranscodingInit(callBack);
		// do-while(false) lets each failed check break straight to the shared cleanup, which
		// uninitialises native state and clears the processing flag.
		do {
			if (this.inputFile == null) {
				ret = 4;
				break;
			}

			SInputFileInfo inputFileInfo = new SInputFileInfo(); // 输入文件信息
			ret = TranscodingNative.FfmpegTranscodingGetInputInfo(this.inputFile, inputFileInfo);
			if (ret != 0) {
				ret = 4;
				break;
			}

			// 音视频时长，视频宽和高的校验
			if (inputFileInfo.iDurationMS <= 0 || inputFileInfo.iVideoWidth <= 0
					|| inputFileInfo.iVideoHeight <= 0) {
				ret = 5;
				break;
			}

			// 是否有视频
			if (inputFileInfo.iHaveVideo == 0) {
				// A file with no video stream returns 4 here, not 6 as in transcoding.
				ret = 4;
				break;
			}

			// 快照的宽高,不能大于原视频的宽高
			if (this.snapshotPicWidth > inputFileInfo.iVideoWidth
					|| this.snapshotPicHeight > inputFileInfo.iVideoHeight) {
				// The size check comes first. A picture larger than the source gives 31, and a
				// zero or negative size gives 32.
				ret = 31;
				break;
			}
			
			if (this.snapshotPicWidth <= 0 || this.snapshotPicHeight <= 0)
			{
				ret = 32;
				break;
			}

			snapshotDurationMS = inputFileInfo.iDurationMS;
			
			// 检查输入偏移量
			if (this.snapshotOffset > snapshotDurationMS / 1000.0 || this.snapshotOffset < 0.0) {
				// The offset must lie between 0 and the file length in seconds, or the code is 29.
				ret = 29;
				break;
			}

			// 检查每秒快照间隔
			if (this.snapshotInterval < 0.0f) {
				ret = 30;
				break;
			}
			
			//偏移量距结尾不足0.5秒时，向前调整偏移量
			if (snapshotDurationMS / 1000.0  - this.snapshotOffset < 0.5) {
				// The offset is kept at least 0.5 s before the end. In a 10.2 s file, offset 10.0
				// becomes 9.7, and a file shorter than 0.5 s uses offset 0.
				this.snapshotOffset = (float) (snapshotDurationMS / 1000.0 - 0.5);
				
				if (this.snapshotOffset <= 0) {
					this.snapshotOffset = 0;
				}
			}
			
			snapshotSeekArgs.append(this.snapshotOffset);
			
			//scale
			scaleFilter.append(this.snapshotPicWidth);
			scaleFilter.append("x");
			scaleFilter.append(this.snapshotPicHeight);

			// set frame rate convert arguments
			if (this.snapshotInterval != 0) {
				// A duration of zero or below means the whole file is captured from the offset
				// onward.
				if (this.snapshotDuration <= 0) {
					this.snapshotDuration = (float) (snapshotDurationMS / 1000.0);
				}

				// 检查每秒快照间隔
				if (this.snapshotInterval + this.snapshotOffset > snapshotDurationMS / 1000.0) {
					// At least one interval must fit after the offset. In a 10 s file, offset 9
					// with a 2 s interval gives code 34.
					ret = 34;
					break;
				}

				// 检查快照总时长
				if (this.snapshotDuration + this.snapshotOffset > snapshotDurationMS / 1000.0) {
					// The duration is clipped to the end of the file. In a 10 s file, offset 3
					// with duration 9 becomes 7.
					this.snapshotDuration = (float) (snapshotDurationMS / 1000.0 - this.snapshotOffset);
				}

				// 帧率
				frameRateValue.append(1.0 / this.snapshotInterval);
				// 设置时长
				durationValueArgs.append(this.snapshotDuration);
				// The frame rate is 1/interval, so a 2 s interval gives 0.5 frames per second over
				// the clipped duration.
				intervalEnabled = true;
			} else {
				// With interval 0, the frame rate and duration buffers stay empty and reach the
				// native call as empty strings.
				intervalEnabled = false;
			}
			
			// The native call's result is mapped below: 0 means success and anything else becomes
			// 11.
			ret = TranscodingNative.FfmpegSnapshot(this.inputFile, this.outputFile, intervalEnabled,
					inputArgs.toString(), formatArgs.toString(),
					overwriteArgs.toString(),
					videoFilterArgs.toString(),
					scaleFilter.toString(),
					frameRateValue.toString(),
					seekArgs.toString(),
					frameRateArgs.toString(),
					snapshotSeekArgs.toString(),
					durationArgs.toString(),
					durationValueArgs.toString(),
					frameCountArgs.toString(),
					imageCodecName.toString(),
					imageFormatName.toString(),
					this.snapshotDuration);

			// Progress is reported once, as complete, using the snapshot duration truncated to
			// whole seconds.
			if (callBack != null) {
				Log.d(TAG, " manual FfmpegSnapshot process totalDuration = " + this.snapshotDuration);
				callBack.progress((int) this.snapshotDuration, (int) this.snapshotDuration);
			}

			if (ret != 0) {
				ret = 11;
				break;
			}
			
			ret = 0;
		} while (false);

		// The path fields are cleared and native state released on every path out of the loop
		// above, before the processing flag is dropped.
		this.inputFile = null;
		this.outputFile = null;
		TranscodingNative.FfmpegUninitTranscoding();
		processing = false;
		return ret;
	}
}
