/*
 * Runs a network camera viewer: a native library finds the camera and reports its stream address,
 * LibVLC plays that stream on a SurfaceView, and buttons take snapshots, record video and open
 * popup panels that read and set camera parameters. onResume starts InitThread, which connects,
 * polls three values with retries and starts ListenThread, then posts MESSAGE_INITSUCCESS so the
 * main thread loads parameter ranges with initParam and starts playback with initVideo. The native
 * side calls nativeNotify with parameter changes, which stores them in the Param fields and
 * forwards them to m_notifyHandler, the handler of whichever panel is open. Slider drags go the
 * other way: setPause raises m_bTouched, the slider maps its position to a value, and the panel's
 * handler sends it with setValue. releasePlayer tears the player down and clears mHandler, and
 * later messages through it are skipped wherever it is checked first.
 */
package com.melmelor.toupview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelor.file.FileView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;

/**
 * Implements SurfaceHolder.Callback to attach the LibVLC output to the surface and IVideoPlayer to
 * receive the decoded video size. It is also a Runnable, because the activity itself is the
 * recording-timer task that is reposted on m_timerHandler.
 */
public class ToupView extends Activity implements SurfaceHolder.Callback, IVideoPlayer,Runnable{

	/**
	 * A static reference to the activity, set in findviews and cleared when it is destroyed.
	 */
	public static ToupView m_mainActivity = null;
	private static final String TAG = "ToupView";
	private static final boolean DEBUG =  false;
	
	static {
		// Loads the native library named toupview when the class is initialized, before any of the
		// native methods declared near the end of the class is called.
		System.loadLibrary("toupview");
	}
	
	/**
	 * Player instance. It is null until initVideo runs and null again after releasePlayer, which
	 * is why most callers check it first.
	 */
	private LibVLC m_libvlc;
	private SurfaceView m_surfaceView;
	private SurfaceHolder m_surfaceHolder;
	/**
	 * Stream address set by connectivityInfo and cut to getLen characters. Null means no camera,
	 * and onResume and onPause then skip their playback calls.
	 */
	private String m_camurl=null;
	private String m_videoFilePath = null;
	/**
	 * Full buffer size, set by setSurfaceSize or by the size message. setSize uses it for the
	 * aspect ratio, and releasePlayer zeroes it, which makes getVideoAspectRatio fall back to 1.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Visible part of the frame, reported separately from the buffer size. getVideoWidth and
	 * getVideoHeight return these, and the capture button uses them as the snapshot size.
	 */
	private int mVideoVisibleWidth;
	private int mVideoVisibleHeight;
	
	private ImageButton btn_viewpic;				//获取拍摄的图片
	private ImageButton btn_capture;				//拍照
	private ImageButton btn_record;					//录像/停止录像
	private ImageButton btn_change;					//模式切换
	private TextView tv_timer;						//视频录制时间
	private LinearLayout m_linearLayout_ConBar;		//控制栏
	/**
	 * Tracks whether the control bar is shown. A one-pointer ACTION_UP in onTouchEvent flips both
	 * this flag and the bar's visibility.
	 */
	private boolean m_bControlBarVisiable = false;

	/**
	 * Elapsed recording time in milliseconds. run rebuilds it about every 50 ms, and the record
	 * result messages reset it to 0.
	 */
	private long m_time = 0;						//时间记录变量
	/**
	 * Wall-clock start time, moved back by m_time. run computes the elapsed time as now minus this
	 * value.
	 */
	private long m_startTime;
	
	/**
	 * Last coordinates of the two pinch pointers, refreshed on every two-pointer move.
	 */
	private float m_fX0 = 0;
	private float m_fY0 = 0;
	private float m_fX1 = 0;
	private float m_fY1 = 0;
	
	/**
	 * Pointer distance at the start of the current pinch. Each later ratio is this gesture's gap
	 * divided by it.
	 */
	private float m_fOldGap = 0;
	/**
	 * Last pinch ratio that caused a resize. 0 means no resize has happened yet in this gesture.
	 */
	private float m_fOldRatio = 0;
	/**
	 * Set once m_fOldGap holds the gesture's starting gap, and cleared on ACTION_UP so the next
	 * pinch measures from its own start.
	 */
	private boolean m_bOldGapSaved = false;
	/**
	 * Auto white balance and auto exposure states, mirrored from notifications. Any nonzero value
	 * reported by the camera means on.
	 */
	private boolean m_bAutoWB = false;
	private boolean m_bAutoExp = false;
	/**
	 * True for skip sampling and false for binning, taken from the BINSKIP notification.
	 */
	private boolean m_bSkip = false;
	/**
	 * Light frequency code from the HZ notification. Following the parameter's own comment, 0 is
	 * 60 Hz, 1 is 50 Hz and 2 is direct current.
	 */
	private int m_iHZ = 0;
	private boolean m_bLowLight = false;
	
	/**
	 * True while the user holds a slider or a panel button. Panel handlers then send values to the
	 * camera instead of applying notifications, and slider callbacks ignore progress changes made
	 * while it is false.
	 */
	private boolean m_bTouched = false;
	/**
	 * True while one of the panels is open. The panel buttons and the file viewer button do
	 * nothing while it is set.
	 */
	private boolean m_bPupVisible = false;
	/**
	 * Set by connectivityInfo once an address was read, and cleared by releasePlayer. Capture,
	 * record and the panels all check it.
	 */
	private boolean m_bFoundCam = false;
	/**
	 * Once true, onResume resumes playback instead of starting another InitThread. The OK button
	 * of the connect-failed dialog also sets it.
	 */
	private boolean m_bInited = false;
	/**
	 * Set and cleared by the record result messages rather than by the click itself, so it changes
	 * only after the handler runs. It blocks Back, the mode switch and the file viewer.
	 */
	private boolean m_bRecording = false;
	/**
	 * True while FileView is in front. Connection-failure dialogs are not shown then.
	 */
	private boolean m_bVisiable = false;
	/**
	 * Mode of the mode-switch button. True shows the capture button, false shows the record
	 * button.
	 */
	private boolean m_bCapture = true;
	
	/**
	 * Extension for snapshots, saved as a preference in onPause. restorePrefs may replace this
	 * default.
	 */
	private String m_strImgFormat = "png";
	//默认存储目录：外部存储下的ToupTek目录
	private String m_strDefaultDir = Environment.getExternalStorageDirectory() + "/MelmeLor";
	
	/**
	 * Sizes in dp, turned into pixels once by getWindowDensity. Calling that method a second time
	 * would scale them twice.
	 */
	private int m_iPopWidth = 200;
	private int m_iPopLeft = 40;
	private int m_iThumbnailsSize = 30;
	/**
	 * Name of the preference file and the keys for the image format and the storage directory.
	 */
	private static final String PREF_CONFIG = "Config_Info";
	private static final String PREF_IMGFMT = "Config_ImgFmt";
	private static final String PREF_IMGDIR = "Config_ImgDir";
	/**
	 * Request code that lets onActivityResult recognise the return from FileView.
	 */
	private static final int REQUEST_FILEVIEW = 1;
		
	/**
	 * Status codes returned by the native calls. InitThread compares getValue results with
	 * SUCCESS, and ListenThread maps four of the negative codes to a connection failure.
	 */
	public static final int SUCCESS = 0;
	public static final int ERROR_CREATE_FAILED = -1;
	public static final int ERROR_SEND_PACKET_FAILED = -2;
	public static final int ERROR_NOCAM_FOUND = -3;
	public static final int ERROR_NONOTIFYDATA = -4;
	public static final int ERROR_TIMEOUT = -5;
	
	/**
	 * Parameter ids. They are passed as the type argument to getValue, setValue and the getParam
	 * calls, and they come back as type in nativeNotify.
	 */
	private static final int TOUPNAM_PARA_RESOLUTION = 0;			/* ，0 resolution	Get/Set */
	private static final int TOUPNAM_PARA_EXPOTIME = 1;				/* ，1 exposure time	Get/Set */
	private static final int TOUPNAM_PARA_AGAIN = 2;				/* ，2 analog gain	Get/Set */
	private static final int TOUPNAM_PARA_AEXPOTARGET = 3;			/* ，3 AE Exposure target	Get/Set */
	private static final int TOUPNAM_PARA_TEMP = 4;					/* ，4 white balance	Get/Set */
	private static final int TOUPNAM_PARA_TINT = 5;					/* ，5 white balance	Get/Set */
	private static final int TOUPNAM_PARA_CONTRAST = 6;				/* ，6 Contrast	Get/Set */
	private static final int TOUPNAM_PARA_HUE = 7;					/* ，7 Hue			Get/Set */
	private static final int TOUPNAM_PARA_SATURATION = 8;			/* ，8 Saturation	Get/Set */
	private static final int TOUPNAM_PARA_BRIGHTNESS = 9;			/* ，9 Brightness	Get/Set */
	private static final int TOUPNAM_PARA_GAMMA = 10;				/* ，10 Gamma		Get/Set */
	private static final int TOUPNAM_PARA_AEXPO = 11;				/* ，11 AEXPO		Get/Set */
	private static final int TOUPNAM_PARA_AWB = 12;					/* ，12 White Balance mode	Get/Set */
	private static final int TOUPNAM_PARA_BINSKIP = 13;				/* ，13 Bin Skip	Get/Set, 0: binning, 1: skip*/
	private static final int TOUPNAM_PARA_HZ = 14;					/* ，14 1: 50HZ, 0: 60Hz 2: Direct Current*/
	private static final int TOUPNAM_PARA_BPS = 15;					/* ，15 baud rate	Get/Set */
	private static final int TOUPNAM_PARA_KEYFRAME = 16;			/* ，16 key frame rate */
	private static final int TOUPNAM_PARA_LOWLIGHTCOMPENSATION = 17;/* 17 0: off, 1: on */
	private static final int TOUPNAM_PARA_SHARPNESS = 18;			/* ，18 Sharpness*/
	private static final int TOUPNAM_PARA_WBREDGAIN = 19;			/* 19 red  gain */
	private static final int TOUPNAM_PARA_WBGREENGAIN = 20;			/* 20 green gain */
	private static final int TOUPNAM_PARA_WBBLUEGAIN = 21;			/* 21 blue gain */
	private static final int TOUPNAM_PARA_DENOISE = 22;				/* 22 denoise */
	
	/**
	 * Capability bits. getWBPopupWindow and getExpPopupWindow compare the whole getFlag value with
	 * exact combinations of these bits, not with single bits.
	 */
	private static final int TOUPNAM_FLAG_WIFI_AP = 0x0001;			/* the camera is an AP */
	private static final int TOUPNAM_FLAG_WIFI_STA = 0x0002;		/* the camera is a STA */
	private static final int TOUPNAM_FLAG_ETHERNET = 0x0004;		/* the camera is hardwired connected to the network */
	private static final int TOUPNAM_FLAG_CAPTURE = 0x0008;			/* support capture */
	private static final int TOUPNAM_FLAG_AWBCHECKMODE = 0x0010; 	/* support Get White Balance checking mode */
	private static final int TOUPNAM_FLAG_UVC = 0x0020; 			/* support uvc */
	private static final int TOUPNAM_FLAG_WBGAIN = 0x0040; 			/* support white balance gain setting */
	private static final int TOUPNAM_FLAG_MULTICAST = 0x0080; 		/* support multicast */
	
	/**
	 * Smallest display size, in pixels, that a pinch can shrink the video to: 160 by 90.
	 */
	private static final int MIN_VIDEO_WIDTH = 160;
	private static final int MIN_VIDEO_HEIGHT = 90;
	/**
	 * Maximum the panels give their sliders. fcoef maps one step of this range to camera units, so
	 * a range of 0 to 5000 becomes 5 units per step.
	 */
	private static final int DEFAULT_MAX_PROGRESS = 1000;
	
	//视频控制参数
	private Param m_exptime = new Param();	//曝光时间
	private Param m_temp = new Param();		//色温
	private Param m_tint = new Param();		//色调
	private Param m_gain = new Param();		//增益
	private Param m_target = new Param();		//曝光度
	private Param m_hue = new Param();		//色调
	private Param m_saturation = new Param();	//色饱和度
	private Param m_brightness = new Param();	//亮度
	private Param m_contrast = new Param();	//对比度
	private Param m_gamma = new Param();		//伽玛
	/**
	 * Red, green and blue white-balance gains, used by the RGB panel.
	 */
	private Param m_wbr = new Param();
	private Param m_wbg = new Param();
	private Param m_wbb = new Param();
	/**
	 * m_denoise is also read by the exposure and color panels: whether it is adjustable decides
	 * how the displayed gain and gamma are scaled.
	 */
	private Param m_sharpness = new Param();
	private Param m_denoise = new Param();
	
	
	/**
	 * Thumbnail shown on the file button. It is replaced after each successful capture and after
	 * each return from FileView.
	 */
	private Bitmap m_thumbnails = null;
	/**
	 * Handler of the panel that is currently open, or null. nativeNotify posts only through it, so
	 * a notification for a closed panel updates only the Param fields.
	 */
	private Handler m_notifyHandler = null;
	/**
	 * Main-thread handler that drives the recording timer by reposting this activity as a
	 * Runnable.
	 */
	private Handler m_timerHandler = null;
	/**
	 * Scratch slider position shared by all panel handlers. They were created on the main thread
	 * and run there one at a time.
	 */
	private int iTempCurPos = 0;
	/**
	 * Zoom ratio of the last pinch step. setSize(double) grows the view when the new ratio exceeds
	 * it and shrinks it otherwise, and ACTION_UP resets it to 1.
	 */
	private double m_dScaleRatio = 1;
	
	/**
	 * Message codes for the panel handlers and for WiFiCamHandler. MESSAGE_AC60 to MESSAGE_DC and
	 * MESSAGE_BIN to MESSAGE_SKIP must stay consecutive, because nativeNotify adds the camera's
	 * value to the first code of each run.
	 */
	private static final int MESSAGE_EXP_TIME = 36;
	private static final int MESSAGE_GAIN = 37;
	private static final int MESSAGE_TARGET = 35;
	private static final int MESSAGE_WB_COLORTEMP = 33;
	private static final int MESSAGE_WB_TINT = 34;
	private static final int MESSAGE_COLOR_HUE = 38;
	private static final int MESSAGE_COLOR_SATURATION = 39;
	private static final int MESSAGE_COLOR_BRIGHTNESS = 40;
	private static final int MESSAGE_COLOR_CONTRAST = 41;
	private static final int MESSAGE_COLOR_GAMMA = 42;
	private static final int MESSAGE_DEFAULT_EXP = 43;
	private static final int MESSAGE_DEFAULT_WB = 44;
	private static final int MESSAGE_DEFAULT_COLOR = 45;
	private static final int MESSAGE_AUTOWB = 46;
	private static final int MESSAGE_AEXPO = 47;
	private static final int MESSAGE_AC60 = 48;
	private static final int MESSAGE_AC50 = 49;
	private static final int MESSAGE_DC = 50;
	private static final int MESSAGE_BIN = 51;
	private static final int MESSAGE_SKIP = 52;
	private static final int MESSAGE_INITSUCCESS = 53;
	private static final int MESSAGE_INITFAILED = 54;
	private static final int MESSAGE_STARTRECORD = 55;
	private static final int MESSAGE_RECORDSUCCESS = 56;
	private static final int MESSAGE_RECORDFAILED = 57;
	private static final int MESSAGE_CONNECT_FAILED = 58;
	private static final int MESSAGE_VIDEOSIZE_CHANGED = 59;
	private static final int MESSAGE_DATAGRAB_FAILED = 60;
	private static final int MESSAGE_LISTEN_START_SUCCESS = 61;
	private static final int MESSAGE_LOWLIGHTCOMPENSATION = 62;
	private static final int MESSAGE_SHARPNESS = 63;
	private static final int MESSAGE_WB_RED = 64;
	private static final int MESSAGE_WB_GREEN = 65;
	private static final int MESSAGE_WB_BLUE = 66;
	
	
	/**
	 * Signals for nativePause. LISTEN_PAUSE is sent while a slider or button is held, and
	 * LISTEN_RUN when it is released.
	 */
	private static final int LISTEN_RUN = 0; 
	private static final int LISTEN_PAUSE = 1;
	/**
	 * Attempts per polled value in InitThread. The tries are 500 ms apart, so each value can take
	 * about five seconds.
	 */
	private static final int MAX_TRY_NUM = 10;
	/**
	 * Main-thread handler for init, record and size messages. initVideo also registers it with the
	 * LibVLC EventHandler, and releasePlayer sets it to null.
	 */
	private Handler mHandler = new WiFiCamHandler(this);
	private InitThread m_initThread;						//初始化界面话框显示线程
	/**
	 * Created on the first successful InitThread run and kept afterwards.
	 */
	private ListenThread listenThread = null;				//监听线程 

	private ImageView btn_wb;								//白平衡参数
	private ImageView btn_exp;								//曝光参数
	private ImageView btn_color;							//颜色参数
	private ImageView btn_light;							//补光参数
	private ImageView btn_speed;							//采样速度
	
	//弹出框
	private PopPanel pp_wb;
	/**
	 * Each panel pairs a popup with the arrow beside its button. pw is null whenever that panel is
	 * closed.
	 */
	private PopPanel pp_exp;
	private PopPanel pp_color;
	private PopPanel pp_light;
	private PopPanel pp_speed;
	
	/**
	 * Shown while InitThread runs, and dismissed by either of the two init result messages.
	 */
	private ProgressDialog m_progressDialog = null;
	
	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
	 * activity alive. handleMessage runs on the main thread that created the handler.
	 */
	private static class WiFiCamHandler extends Handler{   
		private WeakReference<ToupView> mOwner;  
		public WiFiCamHandler(ToupView owner) {  
			mOwner = new WeakReference<ToupView>(owner);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ToupView player = mOwner.get();
			switch(msg.what) {
				// Runs on the main thread after InitThread succeeds. initParam must run before
				// initVideo, and setting m_bInited makes later onResume calls resume playback
				// instead of searching again.
				case MESSAGE_INITSUCCESS:	
					player.m_progressDialog.dismiss();
					player.initParam();
					player.initVideo();
					player.m_bInited = true;
					break;
				case MESSAGE_INITFAILED:
					player.m_progressDialog.dismiss();
					player.alertDialogConnectFailed();
					break;
				// Switches the button to its stop image and starts the timer from zero. m_time is
				// cleared first because startRecordTimer measures from it.
				case MESSAGE_STARTRECORD:
					player.btn_record.setBackgroundResource(R.drawable.ibstop);
					player.tv_timer.setVisibility(View.VISIBLE);
					player.m_time = 0;
					player.tv_timer.setText(player.getFormatTime(player.m_time));
					player.startRecordTimer();
					player.m_bRecording = true;
					break;
				case MESSAGE_RECORDSUCCESS:
					// Restores the record image, clears and hides the timer text and shows a
					// success toast. The timer itself is stopped by the caller through
					// onStopRecordClick.
					Log.d(TAG, "MESSAGE_RECORDSUCCESS");
					player.btn_record.setBackgroundResource(R.drawable.ibrecord);
					player.m_time = 0;
					player.m_bRecording =false;
					player.tv_timer.setText(player.getFormatTime(player.m_time));
					player.tv_timer.setVisibility(View.GONE);
					Toast mytoast = Toast.makeText(player.getApplicationContext(), player.getString(R.string.str_recordsave_success),
								Toast.LENGTH_SHORT);
					mytoast.setGravity(Gravity.CENTER, 0, 0);
					mytoast.show();
					break;
				// Same reset as for success, with a failure toast. It is also posted when starting
				// a recording fails, in which case the timer never ran.
				case MESSAGE_RECORDFAILED:
					Log.d(TAG, "MESSAGE_RECORDFAILED");
					player.btn_record.setBackgroundResource(R.drawable.ibrecord);
					player.m_time = 0;
					player.tv_timer.setText(player.getFormatTime(player.m_time));
					player.tv_timer.setVisibility(View.GONE);
					player.m_bRecording =false;
					mytoast = Toast.makeText(player.getApplicationContext(), player.getString(R.string.str_recordsave_failed),
								Toast.LENGTH_SHORT);
					mytoast.setGravity(Gravity.CENTER, 0, 0);
					mytoast.show();
					break;
				// Listen and playback failures arrive here. No dialog is shown while FileView is
				// in front.
				case MESSAGE_CONNECT_FAILED:
					if(!player.m_bVisiable){
						player.alertDialogConnectFailed();
					}
					break;
				// Sent by setSurfaceSize with the width in arg1 and the height in arg2. The case
				// returns early, so the event check below is skipped for it.
				case MESSAGE_VIDEOSIZE_CHANGED:
					player.setSize(msg.arg1, msg.arg2);
					return;
				// Posted by nativeNotify when it receives type 0 with value 0.
				case MESSAGE_LISTEN_START_SUCCESS:
					Toast mytoast2 = Toast.makeText(player.getApplicationContext(), player.getString(R.string.str_listen_start),
								Toast.LENGTH_SHORT);
					mytoast2.setGravity(Gravity.CENTER, 0, 0);
					mytoast2.show();
					break;
				default:
					break;
			}
	        // The second switch reads the event code that LibVLC's EventHandler puts in the
	        // message data. Messages sent by this class carry no data, and getInt then returns 0.
	        Bundle b = msg.getData();   
	        int event = b.getInt("event");  
	        switch (event) {   
	            // A playback error shows the failure dialog unless FileView is in front, then
	            // releases the player, which also unregisters this handler.
	            case EventHandler.MediaPlayerEncounteredError:
					if(!player.m_bVisiable){
						player.alertDialogConnectFailed();
					}
	                player.releasePlayer();
	                break;   
	            default:   
	                break;   
	        }   
		}  
	};
	
	//初始化参数线程
	private class InitThread extends Thread{
		/**
		 * Runs off the main thread. It connects through connectivityInfo, then polls AEXPO,
		 * BINSKIP and HZ with getValue, up to MAX_TRY_NUM tries each and 500 ms apart, until a
		 * call returns SUCCESS. An interruption or ten failed tries mark the step as failed. On
		 * success it starts the listener and posts MESSAGE_INITSUCCESS; any failure posts
		 * MESSAGE_INITFAILED, which also dismisses the progress dialog.
		 */
		@Override
		public void run() {
			super.run();
			if(!connectivityInfo()){
				mHandler.sendEmptyMessage(MESSAGE_INITFAILED);
				return;
			}
			boolean berror = false;
			int iNumTry = 0;
			// The loop runs only while a camera is found. If m_bFoundCam were false, iNumTry would
			// stay 0 and the step would count as passed.
			while(m_bFoundCam && iNumTry < MAX_TRY_NUM){
				int iret = getValue(TOUPNAM_PARA_AEXPO);
				if(iret == SUCCESS)
					break;
				else 
					iNumTry++;
				try {
					sleep(500);				//等待500毫秒
				} catch (InterruptedException e) {
					Log.e(TAG,"Error occured!");
					berror = true;
					break;
				}
			}
			// After ten failed calls iNumTry is 10, the loop ends and the step counts as failed. A
			// success breaks out with iNumTry below 10.
			berror |= iNumTry >= MAX_TRY_NUM;
			// Reset so that the next parameter gets its own ten tries.
			iNumTry = 0;
			while(m_bFoundCam && iNumTry < MAX_TRY_NUM){
				int iret = getValue(TOUPNAM_PARA_BINSKIP);				
				if(iret == SUCCESS)
					break;
				else 
					iNumTry++;
				try {
					sleep(500);
				} catch (InterruptedException e) {
					Log.e(TAG,"Error occured!");
					berror = true;
					break;
				}
			}
			berror |= iNumTry >= MAX_TRY_NUM;

			iNumTry = 0;
			while(m_bFoundCam && iNumTry < MAX_TRY_NUM){
				int iret = getValue(TOUPNAM_PARA_HZ);				
				if(iret == SUCCESS)
					break;
				else 
					iNumTry++;
				try {
					sleep(500);
				} catch (InterruptedException e) {
					Log.e(TAG,"Error occured!");
					berror = true;
					break;
				}
			}
			
			// iNumTry holds the count of the last retry loop (HZ) at this point; berror tells of the
			// earlier two.
			if(iNumTry >= MAX_TRY_NUM || berror){
				Log.d(TAG,"Grab Param Failed!");
				mHandler.sendEmptyMessage(MESSAGE_INITFAILED);
			}else{
				// The first successful run creates the listener, with the found flag as its
				// initial running state. A later run starts it again only if it reports that it is
				// not running.
				if(listenThread == null){
					listenThread = new ListenThread( m_bFoundCam );
					listenThread.start();
				}else if(!listenThread.isRunning())
					listenThread.start();
				mHandler.sendEmptyMessage(MESSAGE_INITSUCCESS);
			}
		}
	}
	
	/**
	 * Order matters here. restorePrefs supplies the directory and getWindowDensity the thumbnail
	 * size that findviews uses to load the thumbnail, and setListeners needs the views that
	 * findviews looked up. The camera search itself starts in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		restorePrefs();				//读取配置文件信息（包括存储路径和存储格式）
		getWindowDensity();
		findviews();
		setListeners();
	}

	/**
	 * A missing key keeps the field's current value.
	 */
	private void restorePrefs() {
		SharedPreferences settings = getSharedPreferences(PREF_CONFIG, MODE_PRIVATE);
		m_strImgFormat = settings.getString(PREF_IMGFMT, m_strImgFormat);
		m_strDefaultDir = settings.getString(PREF_IMGDIR, m_strDefaultDir);
	}
	
	/**
	 * The two values are written in two separate edits, each committed on its own.
	 */
	private void savePrefs() {
		SharedPreferences settings = getSharedPreferences(PREF_CONFIG, MODE_PRIVATE);
		settings.edit().putString(PREF_IMGFMT, m_strImgFormat).commit();
		settings.edit().putString(PREF_IMGDIR, m_strDefaultDir).commit();
	}
		
	/**
	 * Refits the video to the new orientation using the stored size. setSize returns early when no
	 * video size is known yet.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			setSize(mVideoWidth, mVideoHeight);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Until init has completed, each resume shows the progress dialog and starts a new InitThread.
	 * Afterwards only playback is resumed, and only if a camera address is known.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!m_bInited){
			initProgressDialog();
		}else{
			if(m_bFoundCam && m_camurl != null){
				m_libvlc.play();
			}
		}
	}
	
	/**
	 * Ends any recording before playback is stopped: the result is reported through mHandler and
	 * the timer is halted, then the player stops. The playback steps are skipped unless a camera
	 * is found and the player is playing; preferences are saved in every case.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(m_bFoundCam && m_camurl != null && m_libvlc != null && m_libvlc.isPlaying()){
			if(m_bRecording){
				// The recording is stopped before the player itself. The button and timer text are
				// updated later, when the posted message is handled.
				if (m_libvlc.videoRecordStop()) {
					mHandler.sendEmptyMessage(MESSAGE_RECORDSUCCESS);
				}
				else {
					mHandler.sendEmptyMessage(MESSAGE_RECORDFAILED);
				}		
				onStopRecordClick();
			}
			m_libvlc.stop();
		}
		savePrefs();
	}
	
	/**
	 * Releases the player, then clears the static reference only if it still points at this
	 * instance, so a newer activity's reference is kept.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
		if (m_mainActivity == this)
			m_mainActivity = null;
	}

	/**
	 * Nothing to do here. The surface is attached in surfaceChanged, which follows creation.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	/**
	 * Attaches the surface to LibVLC, with this activity as the IVideoPlayer that receives size
	 * callbacks. It is skipped until initVideo has created the player.
	 */
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		if (m_libvlc != null)
			m_libvlc.attachSurface(surfaceholder.getSurface(), this);
	}

	/**
	 * Detaches the video output before the surface goes away, so the player does not draw into a
	 * released surface.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		if (m_libvlc != null)
			m_libvlc.detachSurface();
	}

	/**
	 * LibVLC callback with the decoded sizes. The layout change is posted to mHandler so it runs
	 * on the main thread; a zero width or height is ignored.
	 */
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
		if (width * height == 0)
			return;
		// store video size
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth  = visible_width;
		if (mHandler != null) {
			// Message.obtain carries width and height as arg1 and arg2, so no data bundle is
			// attached.
			Message msg = Message.obtain(mHandler, MESSAGE_VIDEOSIZE_CHANGED, width, height);
			msg.sendToTarget();
		}
	}

	/**
	 * While recording, Back is consumed and a warning toast is shown, so leaving cannot cut the
	 * recording. Other keys, and Back when not recording, get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK) && m_bRecording){
			Toast mytoast = Toast.makeText(getApplicationContext(), getString(R.string.str_return_waring),
					Toast.LENGTH_SHORT);
			mytoast.setGravity(Gravity.CENTER, 0, 0);
			mytoast.show();
			return false;
		}else{
			return super.onKeyDown(keyCode,event);
		}
	}
	
	/**
	 * Any result from the FileView request ends the viewer state and reloads the thumbnail from
	 * the folder, since the newest image there may have changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_FILEVIEW){
			m_bVisiable = false;
			m_thumbnails = getThumbnails();
			btn_viewpic.setImageBitmap(m_thumbnails);
		}
	}

	/**
	 * it can not uesd private when it call by JNI,or exception for findClass
	 * @param type param type
	 * @param param param value
	 *
	 */
	public void nativeNotify(int type, int param) {
		// A notify with type 0 and param 0 is treated as the start-of-listen signal. It also falls
		// into the RESOLUTION case below, which does nothing. A released player leaves no handler.
		Handler handler = mHandler;
		if (type == 0 && param == 0 && handler != null) {
			handler.sendEmptyMessage(MESSAGE_LISTEN_START_SUCCESS);
		}
		// Each case stores the value in its Param or flag, then forwards it only if that
		// parameter's panel is open and a notify handler is set. The forwarded message carries
		// NOTIFY set to true and the value under DATA.
		switch (type) {
			case TOUPNAM_PARA_RESOLUTION:
				
				break;
			case TOUPNAM_PARA_EXPOTIME:
				// The value is stored even with no panel open, so the next panel to open starts
				// from it.
				m_exptime.icurValue = param;
				// The panels must already exist from findviews, because pp_exp is dereferenced
				// here before any check.
				if (pp_exp.pw != null && pp_exp.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_EXP_TIME;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_AGAIN:
				m_gain.icurValue = param;
				if (pp_exp.pw != null && pp_exp.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_GAIN;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_AEXPOTARGET:
				m_target.icurValue = param;
				if (pp_exp.pw != null && pp_exp.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_TARGET;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_TEMP:
				m_temp.icurValue = param;
				if (pp_wb.pw != null && pp_wb.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_WB_COLORTEMP;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_TINT:
				m_tint.icurValue = param;
				if (pp_wb.pw != null && pp_wb.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_WB_TINT;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_HUE:
				m_hue.icurValue = param;
				if (pp_color.pw != null && pp_color.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_COLOR_HUE;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_SATURATION:
				m_saturation.icurValue = param;
				if (pp_color.pw != null && pp_color.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_COLOR_SATURATION;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_BRIGHTNESS:
				m_brightness.icurValue = param;
				if (pp_color.pw != null && pp_color.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_COLOR_BRIGHTNESS;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_CONTRAST:
				m_contrast.icurValue = param;
				if (pp_color.pw != null && pp_color.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_COLOR_CONTRAST;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_GAMMA:
				m_gamma.icurValue = param;
				if (pp_color.pw != null && pp_color.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_COLOR_GAMMA;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			// Auto exposure is kept as a flag: any nonzero value means on.
			case TOUPNAM_PARA_AEXPO:
				m_bAutoExp = param != 0;
				if (pp_exp.pw != null && pp_exp.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_AEXPO;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			// Auto white balance and low-light state are taken only when the tint parameter is not
			// adjustable. Otherwise the notification is dropped without any update.
			case TOUPNAM_PARA_AWB:
				if(!m_tint.bisAble){
					m_bAutoWB = param != 0;
					if (pp_wb.pw != null && pp_wb.pw.isShowing() && m_notifyHandler != null) {
						Message Msg = m_notifyHandler.obtainMessage();
						Msg.what = MESSAGE_AUTOWB;
						Bundle data = new Bundle();
						data.putBoolean("NOTIFY", true);
						data.putInt("DATA", param);
						Msg.setData(data);
						m_notifyHandler.sendMessage(Msg);
					}
				}
				break;
			// The message code is MESSAGE_BIN plus the value: 0 gives MESSAGE_BIN (51) and 1 gives
			// MESSAGE_SKIP (52).
			case TOUPNAM_PARA_BINSKIP:
				m_bSkip = param != 0;
				if (pp_speed.pw != null && pp_speed.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_BIN + param;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			// The message code is MESSAGE_AC60 plus the value: 0 gives 48 (AC60), 1 gives 49
			// (AC50) and 2 gives 50 (DC).
			case TOUPNAM_PARA_HZ:
				
				m_iHZ = param;
				if (pp_light.pw != null && pp_light.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_AC60 + param;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_LOWLIGHTCOMPENSATION:
				if(!m_tint.bisAble){
					m_bLowLight = param != 0;
					if (pp_exp.pw != null && pp_exp.pw.isShowing() && m_notifyHandler != null) {
						Message Msg = m_notifyHandler.obtainMessage();
						Msg.what = MESSAGE_LOWLIGHTCOMPENSATION;
						Bundle data = new Bundle();
						data.putBoolean("NOTIFY", true);
						data.putInt("DATA", param);
						Msg.setData(data);
						m_notifyHandler.sendMessage(Msg);
					}
				}
				break;
			case TOUPNAM_PARA_WBREDGAIN:
				m_wbr.icurValue = param;
				if (pp_wb.pw != null && pp_wb.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_WB_RED;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_WBGREENGAIN:
				m_wbg.icurValue = param;
				if (pp_wb.pw != null && pp_wb.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_WB_GREEN;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			case TOUPNAM_PARA_WBBLUEGAIN:
				m_wbb.icurValue = param;
				if (pp_wb.pw != null && pp_wb.pw.isShowing() && m_notifyHandler != null) {
					Message Msg = m_notifyHandler.obtainMessage();
					Msg.what = MESSAGE_WB_BLUE;
					Bundle data = new Bundle();
					data.putBoolean("NOTIFY", true);
					data.putInt("DATA", param);
					Msg.setData(data);
					m_notifyHandler.sendMessage(Msg);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Width over height of the full frame, or 1 when either is zero. For example, 1280 by 720
	 * gives about 1.78.
	 */
	public float getVideoAspectRatio() {
		return mVideoWidth * mVideoHeight == 0 ? 1 : (float) mVideoWidth / (float) mVideoHeight;
	}

	/**
	 * Visible width and height from setSurfaceSize, used as the snapshot size.
	 */
	public int getVideoWidth() {
		return mVideoVisibleWidth;
	}

	public int getVideoHeight() {
		return mVideoVisibleHeight;
	}
	
	/**
	 * 将毫秒转化为时分秒格式到屏幕上显示
	 * @param t
	 * @return
	 */
	private String getFormatTime(long t) {
        // Splits milliseconds into hours, minutes and seconds, and pads each part to two digits by
        // prefixing "00" and keeping the last two characters. For 3725000 ms: 3725 s gives second
        // 5, minute 62 % 60 = 2 and hour 1, so "01:02:05". Only the last two hour digits are kept,
        // so 100 hours shows as "00".
        long second,minute,hour;
        second = t/1000%60;
        minute = t/1000/60%60;
        hour = t/1000/60/60;
        String strSecond = ("00"+second);strSecond = strSecond.substring(strSecond.length()-2);
        String strMinute = ("00"+minute);strMinute = strMinute.substring(strMinute.length()-2);
        String strHour = ("00"+hour);strHour = strHour.substring(strHour.length()-2);
		return strHour+":"+strMinute+":"+strSecond;
	}

	/**
	 * Timer task on the main thread. It reposts itself 50 ms ahead before updating, so the text
	 * refreshes about twenty times a second until onStopRecordClick removes it.
	 */
	@Override
	public void run() {
		m_timerHandler.postDelayed(this,50);
		m_time = new Date().getTime() - m_startTime;
		tv_timer.setText(getFormatTime(m_time));
	}
	
	/**
	 * 停止录制，关闭计时器
	 */
	private void onStopRecordClick(){
		// Removing the pending runs of this Runnable stops the timer. The displayed text is reset
		// by the record result messages.
		m_timerHandler.removeCallbacks(this);
	}
	
	/**
	 * Reports false when no player exists, so callers need not check m_libvlc.
	 */
	public boolean isPlaying(){
		if(m_libvlc == null)
			return false;
		else
			return m_libvlc.isPlaying();
	}
	
	/**
	 * True only when a surface holder exists and its surface is still valid. After releasePlayer
	 * the holder is null, so this returns false.
	 */
	private boolean isValid(){
		return (m_surfaceHolder!=null && m_surfaceHolder.getSurface().isValid());
	}
	
	//获取目录中最后一张图片的缩略图
	private Bitmap getThumbnails(){
		// Creates the folder if it is missing (one level only), then walks the listing from its
		// end and takes the first entry with an image extension, in whatever order listFiles
		// returned them. The result is null when the folder cannot be listed or holds no image.
		Bitmap resizeBmp = null;
		File file = new File(m_strDefaultDir);
		if (!file.exists()) {
			file.mkdir();
		}
		File[] files = file.listFiles();
		File lastFile = null;
		if (files != null) {
			for (int i = files.length - 1; i >= 0; i--) {
				File file2 = files[i];
				String f_type = getMIMEType(file2, false);
				if("image".equals(f_type)){
					lastFile = file2;
					break;
				}
			}
			if(lastFile != null){
				resizeBmp = getImageThumbnail(lastFile.getPath(),m_iThumbnailsSize,m_iThumbnailsSize);
			}
			
			return resizeBmp;

		} 
		return resizeBmp;
	}

	/**
	 * Thumbnail of one given file, or null when the file is null or its extension is not an image
	 * type.
	 */
	private Bitmap getThumbnails(File file) {
		Bitmap resizeBmp = null;
		if(file != null){
			String f_type = getMIMEType(file, false);
			if ("image".equals(f_type)) {
				resizeBmp = getImageThumbnail(file.getPath(),m_iThumbnailsSize,m_iThumbnailsSize);
			}
		}
		return resizeBmp;
	}
	
	//根据指定的图像路径和大小来获取缩略图
	//参数说明：imagePath图像的路径 width想要生成的缩略图的宽 height想要生成的缩略图的高
	private Bitmap getImageThumbnail(String imagePath, int width, int height){
		// The first decode reads only the bounds; the second decodes with a sample size; then
		// ThumbnailUtils crops to width by height and recycles the decoded bitmap. The sample size
		// is the smaller of the two ratios: a 4000 by 3000 image for 90 by 90 gives 44 and 33, so
		// 33. An image smaller than the target gives 0, which is raised to 1.
		Bitmap bitmap = null;
		//生成位图工厂参数设置
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;	//不必将图片加载到内存中
		//读取图片的宽、高到option中去
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		//把图片的宽、高赋值给临时变量
		int h = options.outHeight;	
		int w = options.outWidth;	
		//取宽、高缩放比例中较小者作为采样率
		int beWidth = w/width;
		int beHeight = h/height;
		int be = 0;			
		if (beWidth >= beHeight) {
			be = beHeight;
		}else{
			be = beWidth;
		}
		if(be<=0) be = 1;
		options.inSampleSize = be;
		//按采样率第二次读取图片
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		//利用ThumbnailUtils来创建缩略图
		bitmap =  ThumbnailUtils.extractThumbnail(bitmap,width,height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);				
		return bitmap;
	}
	
	//根据文件获取类型
	private String getMIMEType(File f, boolean isOpen) {
		String type = "";
		String fName = f.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();

		if (isOpen) {
			if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
					|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
				type = "audio";
			} else if (end.equals("3gp") || end.equals("mp4") || end.equals("avi")
					|| end.equals("mpeg")) {
				type = "video";
			} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
					|| end.equals("jpeg")|| end.equals("bmp")) {
				type = "image";
			} else if (end.equals("txt") ) {
				type = "txt";
			}else {
				type = "*";
			}
			type += "/*";
		} else {
			if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
					|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
				type = "audio";
			} else if (end.equals("3gp") || end.equals("mp4") || end.equals("avi")
					|| end.equals("mpeg")) {
				type = "video";
			} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
					|| end.equals("jpeg")|| end.equals("bmp")) {
				type = "image";
			} else if (end.equals("apk") ) {
				type = "apk";
			} 
		}
		return type;
	}
	
	//视频录制计时
	private void startRecordTimer(){
		// Backdates the start by m_time, so the clock continues from the value shown; with m_time
		// at 0 it counts from now. post runs the first update at once.
		m_startTime = new Date().getTime() - m_time;
		m_timerHandler.post(this);
	}
	
	/**
	 * Modal dialog that cannot be cancelled. Its button marks init as done, so onResume stops
	 * starting new searches, and then releases the player.
	 */
	private void alertDialogConnectFailed() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.str_alert)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.str_error_wifi)
			.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										m_bInited = true;
										releasePlayer();
									}
								})
			.setCancelable(false)
			.show();
	}
	
	/**
	 * Stores the video size, then fits the view inside the window while keeping the video's aspect
	 * ratio. If the screen is narrower than the video the height shrinks, otherwise the width. For
	 * 1280 by 720 video in a 1080 by 1920 portrait window, screenAR 0.5625 is below 1.78, so the
	 * view becomes 1080 by 607. A product of at most 1 means no video yet, and nothing is resized.
	 */
	private void setSize(int width, int height) {
		mVideoWidth 	= width;
		mVideoHeight = height;
		if (mVideoWidth * mVideoHeight <= 1)
			return;

		// get screen size
		int w = getWindow().getDecorView().getWidth();
		int h = getWindow().getDecorView().getHeight();

		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Swaps the sizes when they disagree with the configured orientation, so w is the long
		// side in landscape and the short side in portrait, even if the decor view still reports
		// the previous layout.
		if (w > h && isPortrait || w < h && !isPortrait) {
			int i = w;
			w = h;
			h = i;
		}

		float videoAR = (float) mVideoWidth / (float) mVideoHeight;
		float screenAR = (float) w / (float) h;

		if (screenAR < videoAR)
			h = (int) (w / videoAR);
		else
			w = (int) (h * videoAR);

		// force surface buffer size
		m_surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		LayoutParams lp = m_surfaceView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		m_surfaceView.setLayoutParams(lp);
		m_surfaceView.invalidate();
	}
	
	/**
	 * One pinch step: the current view height moves by 20 pixels, up when the ratio exceeds the
	 * previous step's ratio and down otherwise, and the width follows the aspect ratio. The result
	 * is capped to the fitted window box and held at no less than 160 by 90.
	 */
	private void setSize(double ratio) {
		 // After releasePlayer there is no surface holder and no video to resize.
		 if (m_surfaceHolder == null)
			 return;
		 LayoutParams lp = m_surfaceView.getLayoutParams();
		 int windowWidth = getWindow().getDecorView().getWidth();
		 int windowHeight = getWindow().getDecorView().getHeight();
		 int itmp_width, itmp_height;
		 
		 boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		 if (windowWidth > windowHeight && isPortrait || windowWidth < windowHeight && !isPortrait) {
			 int i = windowWidth;
			 windowWidth = windowHeight;
			 windowHeight = i;
		 }

		 float videoAR = (float) mVideoWidth / (float) mVideoHeight;
		 float screenAR = (float) windowWidth / (float) windowHeight;

		 if (screenAR < videoAR)
			 windowHeight 	= (int) (windowWidth / videoAR);
		 else
			 windowWidth	= (int) (windowHeight * videoAR);
		 
		 // Example: a height of 607 with a rising ratio gives 627 and a width of 627 * 1.78, about
		 // 1114. That exceeds a 1080-wide box, so the branch below applies.
		 if(ratio > m_dScaleRatio)
			 itmp_height = lp.height + 20;
		 else
			 itmp_height = lp.height - 20;
		 itmp_width	= (int) (itmp_height*videoAR);
		 
		 // Too large: use the fitted box, the same fit that setSize(int, int) computes.
		 if(itmp_width > windowWidth || itmp_height > windowHeight){
			 itmp_height	= windowHeight;
			 itmp_width		= windowWidth;
			 // When the two aspect ratios are equal, both adjustments run and leave the box
			 // unchanged apart from rounding.
			 if(screenAR >= videoAR)
				itmp_width 	= (int) (itmp_height * videoAR);
			 if(screenAR <= videoAR)
				 itmp_height = (int) (itmp_width/videoAR); 
			 windowWidth	= itmp_width;
			 windowHeight	= itmp_height;
		 }else if(itmp_width < MIN_VIDEO_WIDTH || itmp_height < MIN_VIDEO_HEIGHT){
			 itmp_width		= MIN_VIDEO_WIDTH;
			 itmp_height	= MIN_VIDEO_HEIGHT;
			 windowWidth	= itmp_width;
			 windowHeight	= itmp_height;
		 }else{
			 windowWidth	= itmp_width;
			 windowHeight	= itmp_height;
		 }
		 
		 //force surface buffer size
		 m_surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		 // set display size
		 lp.width 		= windowWidth;
		 lp.height 		= windowHeight;
		 m_surfaceView.setLayoutParams(lp);
		 m_surfaceView.invalidate();
		 
		 // Remembered so the next step compares against this ratio.
		 m_dScaleRatio = ratio;
	}
	
	/**
	 * Does nothing when there is no player. The event handler is removed and mHandler cleared
	 * before the player stops, so events raised by the teardown find no handler here. The holder
	 * is dropped so isValid fails and zoom returns early, and clearing m_bFoundCam and m_camurl
	 * makes onResume and onPause skip their playback calls.
	 */
	private void releasePlayer() {
		if (m_libvlc != null) {
			stopNotify();
			EventHandler.getInstance().removeHandler(mHandler);
			mHandler = null;
			m_libvlc.stop();
			m_surfaceHolder = null;
			m_libvlc.closeAout();
			m_libvlc.destroy();
			m_libvlc = null;
			mVideoWidth = 0;
			mVideoHeight = 0;
			m_bFoundCam = false;
			m_camurl = null;
		}
	}
	
	/**
	 * Changes the directory for new captures and recordings. It is saved with the format in
	 * onPause.
	 */
	public void setRootDir(String str){
		m_strDefaultDir = str;
	}
	
	/**
	 * Changes the extension for new snapshots. It is saved with the directory in onPause.
	 */
	public void setImgFmt(String str){
		m_strImgFormat = str;
	}
	/**
	 * Euclidean distance between two points; for example (0,0) and (30,40) give 50. Both x values
	 * come first in the argument list, then both y values.
	 */
	private float getGap(float x0, float x1, float y0, float y1){
		return (float) Math.pow(Math.pow((x0-x1),2)+Math.pow((y0-y1),2),0.5);
	}
	
	/**
	 * Returns the first Len characters of str. A Len beyond the string's length throws
	 * StringIndexOutOfBoundsException.
	 */
	private String parseURL(String str,int Len){
		return str.substring(0, Len);	
	}
	
	/**
	 * Converts a camera value to a slider step as (value - min) / fcoef, truncated. With min 100
	 * and max 2100, fcoef is 2.0 and a value of 1100 gives step 500. When min equals max, fcoef is
	 * 0 and the float division gives NaN or infinity before the cast.
	 */
	private int calcuPos(Param param){
		return (int)((param.icurValue-param.imin)/param.fcoef);
	}
	
	/**
	 * Inverse of calcuPos: step 500 with fcoef 2.0 and min 100 gives 1100. Truncation can leave
	 * the value slightly below the exact one when fcoef is fractional.
	 */
	private int posToValue(Param param){
		return (int)(param.icurPos*param.fcoef + param.imin);
	}
	
	/**
	 * Range and state of one camera parameter, filled by initParam and updated by notifications
	 * and slider moves.
	 */
	private class Param{
		int imax;
		int imin;
		int icurValue;
		int idefault;
		/**
		 * True when getParamisAble returned 0; it decides whether the parameter's slider is
		 * enabled and filled.
		 */
		boolean bisAble;
		/**
		 * Slider step matching icurValue, on the 0 to 1000 slider scale.
		 */
		int icurPos;
		/**
		 * Camera units per slider step, computed as (max - min) / 1000.
		 */
		float fcoef;
	}
	
	/**
	 * Popup of one settings button together with the arrow image shown beside the button while the
	 * popup is open.
	 */
	private class PopPanel{
		ImageView  iv_arrow;
		PopupWindow pw;
	}
	
	/**
	 * Raises m_bTouched before pausing the native listener, and setResume lowers it only after
	 * resuming, so the flag covers the whole pause.
	 */
	private void setPause(){
		m_bTouched = true;
		nativePause(LISTEN_PAUSE);
	}
	
	private void setResume(){
		nativePause(LISTEN_RUN);
		m_bTouched = false;
	}

	/**
	 * Opens FileView with the directory and image format, unless a panel is open or a recording is
	 * running. The result comes back to onActivityResult.
	 */
	private View.OnClickListener onBtnViewClicked  = new View.OnClickListener() {
		public void onClick(View v) {
			if(!m_bPupVisible && !m_bRecording){
				Intent file_Intent = new Intent(ToupView.this,FileView.class);
				file_Intent.putExtra("ROOT_DIR", m_strDefaultDir);
				file_Intent.putExtra("IMG_FMT", m_strImgFormat);
				startActivityForResult(file_Intent,REQUEST_FILEVIEW);
				m_bVisiable = true;
			}
		}
	};
	
	/**
	 * Acts only while the surface is valid, a camera is found and the player is playing. The file
	 * name is img_ plus the local time to the second plus the format, so two captures in the same
	 * second share a path. On success the thumbnail shows the new file; otherwise a toast names
	 * the file.
	 */
	private View.OnClickListener onBtnCaptureClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!isValid() || !m_bFoundCam || !isPlaying())
				return;
			else{
				try {
					// The pattern yields fourteen digits, from year down to second, in the default
					// locale.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());    // set default format  
					String strDate = dateFormat.format(new Date()); 
					String imgFileName = "img_"+strDate+"."+m_strImgFormat;
					File file = new File(m_strDefaultDir);
					if (!file.exists()) {
						file.mkdir();
					}
					String imgFilePath = m_strDefaultDir+File.separator+imgFileName;
					File file1 = new File(imgFilePath);
					if(m_libvlc.takeSnapShot(imgFilePath, getVideoWidth(),getVideoHeight())){
						m_thumbnails = getThumbnails(file1);
						if (m_thumbnails != null) 
						{
							btn_viewpic.setImageBitmap(m_thumbnails);
						}
					}
					else{
						Toast mytoast = Toast.makeText(getApplicationContext(), imgFileName+"\t"+getString(R.string.str_picsave_failed),
									Toast.LENGTH_SHORT);
					mytoast.setGravity(Gravity.CENTER, 0, 0);
					mytoast.show();
					}
				} catch (Exception e) {
					Toast mytoast = Toast.makeText(getApplicationContext(), getString(R.string.str_picsave_failed),
												Toast.LENGTH_SHORT);
					mytoast.setGravity(Gravity.CENTER, 0, 0);
					mytoast.show();
				}
			}
		}
	};	
	/**
	 * Toggles based on the player's own recording state, not on m_bRecording. Stopping posts the
	 * result and halts the timer. Starting uses video_ plus the local time as the path, without an
	 * extension, and the UI switches only when MESSAGE_STARTRECORD is handled. Any exception is
	 * reported as a failed recording.
	 */
	private View.OnClickListener onBtnRecordClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!isValid() || !m_bFoundCam || !isPlaying())
				return;
				else {
					try {
						if (m_libvlc.videoIsRecording()) {
							if (m_libvlc.videoRecordStop()) {
								mHandler.sendEmptyMessage(MESSAGE_RECORDSUCCESS);
							}
							else {
								mHandler.sendEmptyMessage(MESSAGE_RECORDFAILED);
							}
							onStopRecordClick();
						}
						else {
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());    // set default format  
							String strDate = dateFormat.format(new Date());  
							String videoFileName = "video_"+strDate;
							File file = new File(m_strDefaultDir);
							if (!file.exists()) {
								file.mkdir();
							}
							// Kept in a field; it is the path passed to videoRecordStart.
							m_videoFilePath = m_strDefaultDir+File.separator+videoFileName;
							if (m_libvlc.videoRecordStart(m_videoFilePath)) {
								mHandler.sendEmptyMessage(MESSAGE_STARTRECORD);
							}
							else {
								mHandler.sendEmptyMessage(MESSAGE_RECORDFAILED);
							}						
						}	
					} catch (Exception e) {
						mHandler.sendEmptyMessage(MESSAGE_RECORDFAILED);
					}
				}			
		}
	};
	
	/**
	 * Swaps the visible capture and record buttons and the mode image. This is refused while a
	 * recording runs, so the stop control cannot be hidden.
	 */
	private View.OnClickListener onBtnChangeClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!m_bRecording){
				if(m_bCapture){
					btn_change.setBackgroundResource(R.drawable.control_mode_record);
					m_bCapture = false;
					btn_capture.setVisibility(View.GONE);
					btn_record.setVisibility(View.VISIBLE);
				}else{
					btn_change.setBackgroundResource(R.drawable.control_mode_capture);
					m_bCapture = true;
					btn_record.setVisibility(View.GONE);
					btn_capture.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * getWBPopupWindow creates the popup and sets pp_wb.pw, which must happen before the popup is
	 * shown here. The y offset is a sixth of the control bar height upward, plus 20 more pixels.
	 */
	private View.OnClickListener onBtnWBSettingClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!m_bPupVisible){
				getWBPopupWindow();
				pp_wb.pw.showAtLocation((View) findViewById(R.id.controlbar), Gravity.RIGHT, m_iPopLeft, (m_linearLayout_ConBar.getHeight()*(-1)/6-20));
				pp_wb.iv_arrow.setVisibility(View.VISIBLE);
			}
			
		}
	};
	
	private View.OnClickListener onBtnExpSettingClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!m_bPupVisible){
				getExpPopupWindow();
				pp_exp.pw.showAtLocation((View) findViewById(R.id.controlbar), Gravity.RIGHT, m_iPopLeft, 0);
				pp_exp.iv_arrow.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener onBtnColorSettingClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!m_bPupVisible){
				getColorPopupWindow();
				// The color, light and speed panels are placed an eighth of the control bar height
				// below the gravity position.
				pp_color.pw.showAtLocation((View) findViewById(R.id.controlbar), Gravity.RIGHT, m_iPopLeft, (m_linearLayout_ConBar.getHeight()/8));
				pp_color.iv_arrow.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener onBtnLightClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!m_bPupVisible){
				getLightPopupWindow();
				pp_light.pw.showAtLocation((View) findViewById(R.id.controlbar), Gravity.RIGHT, m_iPopLeft, (m_linearLayout_ConBar.getHeight()/8));
				pp_light.iv_arrow.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener onBtnSpeedClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(!m_bPupVisible){
				getSpeedPopupWindow();
				pp_speed.pw.showAtLocation((View) findViewById(R.id.controlbar), Gravity.RIGHT, m_iPopLeft, (m_linearLayout_ConBar.getHeight()/8));
				pp_speed.iv_arrow.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Fresh Param objects replace any left from an earlier session. For each parameter it reads
	 * min, max, default and whether it is adjustable, starts the current value at the default, and
	 * derives fcoef and the slider step. The last two calls only request the auto white balance
	 * and low-light state; their flags are set when nativeNotify reports them.
	 */
	private void initParam(){
		m_exptime = new Param();
		m_temp = new Param();
		m_tint = new Param();
		m_gain = new Param();
		m_target= new Param();
		m_hue = new Param();
		m_saturation = new Param();
		m_brightness = new Param();
		m_contrast = new Param();
		m_gamma = new Param();
		m_wbr = new Param();
		m_wbg = new Param();
		m_wbb = new Param();
		m_sharpness = new Param();
		m_denoise = new Param();
	
		m_exptime.imin = getParamMin(TOUPNAM_PARA_EXPOTIME);
		m_exptime.imax = getParamMax(TOUPNAM_PARA_EXPOTIME);
		m_exptime.idefault = getParamDefault(TOUPNAM_PARA_EXPOTIME);
		// getParamisAble returning 0 marks the parameter as adjustable; any other value leaves its
		// slider disabled.
		m_exptime.bisAble = getParamisAble(TOUPNAM_PARA_EXPOTIME) == 0;
		m_exptime.icurValue = m_exptime.idefault;
		// Example: a range of 0 to 5000 gives an fcoef of 5, so a default of 2500 sits at step
		// 500.
		m_exptime.fcoef = (m_exptime.imax- m_exptime.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_exptime.icurPos = calcuPos(m_exptime);
		
		m_gain.imin = getParamMin(TOUPNAM_PARA_AGAIN);
		m_gain.imax = getParamMax(TOUPNAM_PARA_AGAIN);
		m_gain.idefault = getParamDefault(TOUPNAM_PARA_AGAIN);
		m_gain.bisAble = getParamisAble(TOUPNAM_PARA_AGAIN) == 0;
		m_gain.icurValue = m_gain.idefault;
		m_gain.fcoef = (m_gain.imax- m_gain.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_gain.icurPos = calcuPos(m_gain);
		
		m_target.imin = getParamMin(TOUPNAM_PARA_AEXPOTARGET);
		m_target.imax = getParamMax(TOUPNAM_PARA_AEXPOTARGET);
		m_target.idefault = getParamDefault(TOUPNAM_PARA_AEXPOTARGET);
		m_target.bisAble = getParamisAble(TOUPNAM_PARA_AEXPOTARGET) == 0;
		m_target.icurValue = m_target.idefault;
		m_target.fcoef = (m_target.imax- m_target.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_target.icurPos = calcuPos(m_target);
		
		m_temp.imin = getParamMin(TOUPNAM_PARA_TEMP);
		m_temp.imax = getParamMax(TOUPNAM_PARA_TEMP);
		m_temp.idefault = getParamDefault(TOUPNAM_PARA_TEMP);
		m_temp.bisAble = getParamisAble(TOUPNAM_PARA_TEMP) == 0;
		m_temp.icurValue = m_temp.idefault;
		m_temp.fcoef = (m_temp.imax- m_temp.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_temp.icurPos = calcuPos(m_temp);
		
		m_tint.imin = getParamMin(TOUPNAM_PARA_TINT);
		m_tint.imax = getParamMax(TOUPNAM_PARA_TINT);
		m_tint.idefault = getParamDefault(TOUPNAM_PARA_TINT);
		m_tint.bisAble = getParamisAble(TOUPNAM_PARA_TINT) == 0;
		m_tint.icurValue = m_tint.idefault;
		m_tint.fcoef = (m_tint.imax- m_tint.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_tint.icurPos = calcuPos(m_tint);
		
		m_hue.imin = getParamMin(TOUPNAM_PARA_HUE);
		m_hue.imax = getParamMax(TOUPNAM_PARA_HUE);
		m_hue.idefault = getParamDefault(TOUPNAM_PARA_HUE);
		m_hue.bisAble = getParamisAble(TOUPNAM_PARA_HUE) == 0;
		m_hue.icurValue = m_hue.idefault;
		m_hue.fcoef = (m_hue.imax- m_hue.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_hue.icurPos = calcuPos(m_hue);
		
		m_saturation.imin = getParamMin(TOUPNAM_PARA_SATURATION);
		m_saturation.imax = getParamMax(TOUPNAM_PARA_SATURATION);
		m_saturation.idefault = getParamDefault(TOUPNAM_PARA_SATURATION);
		m_saturation.bisAble = getParamisAble(TOUPNAM_PARA_SATURATION) == 0;
		m_saturation.icurValue = m_saturation.idefault;
		m_saturation.fcoef = (m_saturation.imax- m_saturation.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_saturation.icurPos = calcuPos(m_saturation);
		
		m_brightness.imin = getParamMin(TOUPNAM_PARA_BRIGHTNESS);
		m_brightness.imax = getParamMax(TOUPNAM_PARA_BRIGHTNESS);
		m_brightness.idefault = getParamDefault(TOUPNAM_PARA_BRIGHTNESS);
		m_brightness.bisAble = getParamisAble(TOUPNAM_PARA_BRIGHTNESS) == 0;
		m_brightness.icurValue = m_brightness.idefault;
		m_brightness.fcoef = (m_brightness.imax- m_brightness.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_brightness.icurPos = calcuPos(m_brightness);
		
		m_contrast.imin = getParamMin(TOUPNAM_PARA_CONTRAST);
		m_contrast.imax = getParamMax(TOUPNAM_PARA_CONTRAST);
		m_contrast.idefault = getParamDefault(TOUPNAM_PARA_CONTRAST);
		m_contrast.bisAble = getParamisAble(TOUPNAM_PARA_CONTRAST) == 0;
		m_contrast.icurValue = m_contrast.idefault;
		m_contrast.fcoef = (m_contrast.imax- m_contrast.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_contrast.icurPos = calcuPos(m_contrast);
		
		m_gamma.imin = getParamMin(TOUPNAM_PARA_GAMMA);
		m_gamma.imax = getParamMax(TOUPNAM_PARA_GAMMA);
		m_gamma.idefault = getParamDefault(TOUPNAM_PARA_GAMMA);
		m_gamma.bisAble = getParamisAble(TOUPNAM_PARA_GAMMA) == 0;
		m_gamma.icurValue = m_gamma.idefault;
		m_gamma.fcoef = (m_gamma.imax- m_gamma.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_gamma.icurPos = calcuPos(m_gamma);
		
		m_wbr.imin = getParamMin(TOUPNAM_PARA_WBREDGAIN);
		m_wbr.imax = getParamMax(TOUPNAM_PARA_WBREDGAIN);
		m_wbr.idefault = getParamDefault(TOUPNAM_PARA_WBREDGAIN);
		m_wbr.bisAble = getParamisAble(TOUPNAM_PARA_WBREDGAIN) == 0;
		m_wbr.icurValue = m_wbr.idefault;
		m_wbr.fcoef = (m_wbr.imax- m_wbr.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_wbr.icurPos = calcuPos(m_wbr);
		
		m_wbg.imin = getParamMin(TOUPNAM_PARA_WBGREENGAIN);
		m_wbg.imax = getParamMax(TOUPNAM_PARA_WBGREENGAIN);
		m_wbg.idefault = getParamDefault(TOUPNAM_PARA_WBGREENGAIN);
		m_wbg.bisAble = getParamisAble(TOUPNAM_PARA_WBGREENGAIN) == 0;
		m_wbg.icurValue = m_wbg.idefault;
		m_wbg.fcoef = (m_wbg.imax- m_wbg.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_wbg.icurPos = calcuPos(m_wbg);
		
		m_wbb.imin = getParamMin(TOUPNAM_PARA_WBBLUEGAIN);
		m_wbb.imax = getParamMax(TOUPNAM_PARA_WBBLUEGAIN);
		m_wbb.idefault = getParamDefault(TOUPNAM_PARA_WBBLUEGAIN);
		m_wbb.bisAble = getParamisAble(TOUPNAM_PARA_WBBLUEGAIN) == 0;
		m_wbb.icurValue = m_wbb.idefault;
		m_wbb.fcoef = (m_wbb.imax- m_wbb.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_wbb.icurPos = calcuPos(m_wbb);
		
		m_sharpness.imin = getParamMin(TOUPNAM_PARA_SHARPNESS);
		m_sharpness.imax = getParamMax(TOUPNAM_PARA_SHARPNESS);
		m_sharpness.idefault = getParamDefault(TOUPNAM_PARA_SHARPNESS);
		m_sharpness.bisAble = getParamisAble(TOUPNAM_PARA_SHARPNESS) == 0;
		m_sharpness.icurValue = m_sharpness.idefault;
		m_sharpness.fcoef = (m_sharpness.imax- m_sharpness.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_sharpness.icurPos = calcuPos(m_sharpness);
		
		m_denoise.imin = getParamMin(TOUPNAM_PARA_DENOISE);
		m_denoise.imax = getParamMax(TOUPNAM_PARA_DENOISE);
		m_denoise.idefault = getParamDefault(TOUPNAM_PARA_DENOISE);
		m_denoise.bisAble = getParamisAble(TOUPNAM_PARA_DENOISE) == 0;
		m_denoise.icurValue = m_denoise.idefault;
		m_denoise.fcoef = (m_denoise.imax- m_denoise.imin)/(float)DEFAULT_MAX_PROGRESS;
		m_denoise.icurPos = calcuPos(m_denoise);
		getValue(TOUPNAM_PARA_AWB);
		getValue(TOUPNAM_PARA_LOWLIGHTCOMPENSATION);
	}
	
	/**
	 * Must run before any notification arrives, because nativeNotify reads the pp_ panels created
	 * here. It must also run after getWindowDensity, since the thumbnail is scaled by
	 * m_iThumbnailsSize.
	 */
	private void findviews(){
		m_mainActivity = this;		//获取当前class引用
		
		pp_wb = new PopPanel();
		pp_exp = new PopPanel();
		pp_color = new PopPanel();
		pp_light = new PopPanel();
		pp_speed = new PopPanel();
		m_timerHandler = new Handler();
		
		m_surfaceView = (SurfaceView) findViewById(R.id.surface_view);
		m_surfaceHolder = m_surfaceView.getHolder();
		// Registers this activity for surface events, so surfaceChanged attaches the surface once
		// LibVLC exists.
		m_surfaceHolder.addCallback(this);
		btn_viewpic = (ImageButton) findViewById(R.id.btn_view);
		m_thumbnails = getThumbnails();
		if(m_thumbnails != null){
			btn_viewpic.setImageBitmap(m_thumbnails);
		}
		btn_capture = (ImageButton) findViewById(R.id.btn_capture);
		btn_record = (ImageButton) findViewById(R.id.btn_record);
		btn_change = (ImageButton) findViewById(R.id.btn_change);
		tv_timer = (TextView) findViewById(R.id.text_mode);
		m_linearLayout_ConBar = (LinearLayout) findViewById(R.id.controlbar);
		
		btn_wb = (ImageView) findViewById(R.id.btn_wb);
		btn_exp = (ImageView) findViewById(R.id.btn_exposure);
		btn_color = (ImageView) findViewById(R.id.btn_colorset);
		btn_light = (ImageView) findViewById(R.id.btn_light);
		btn_speed = (ImageView) findViewById(R.id.btn_speed);
		
		pp_wb.iv_arrow	= (ImageView) findViewById(R.id.arrow_wb);
		pp_exp.iv_arrow = (ImageView) findViewById(R.id.arrow_exposure);
		pp_color.iv_arrow = (ImageView) findViewById(R.id.arrow_colorsetting);
		pp_light.iv_arrow = (ImageView) findViewById(R.id.arrow_light);
		pp_speed.iv_arrow	= (ImageView) findViewById(R.id.arrow_speed);
	}

	/**
	 * Wires each button to its listener. findviews must have run first, or these views are null.
	 */
	private void setListeners(){
		btn_viewpic.setOnClickListener(onBtnViewClicked);
		btn_capture.setOnClickListener(onBtnCaptureClicked);
		btn_record.setOnClickListener(onBtnRecordClicked);
		btn_change.setOnClickListener(onBtnChangeClicked);
		
		btn_wb.setOnClickListener(onBtnWBSettingClicked);
		btn_exp.setOnClickListener(onBtnExpSettingClicked);
		btn_color.setOnClickListener(onBtnColorSettingClicked);
		btn_light.setOnClickListener(onBtnLightClicked);
		btn_speed.setOnClickListener(onBtnSpeedClicked);
	}
	
	/**
	 * Shows an indeterminate progress dialog and starts a new InitThread. The dialog is closed by
	 * MESSAGE_INITSUCCESS or MESSAGE_INITFAILED.
	 */
	private void initProgressDialog(){
		m_progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.str_init_searching),true);
		m_initThread = new InitThread();
		m_initThread.start();
	}
	
	/**
	 * Converts the dp fields to pixels. At density 2.0 the popup width becomes 400, its offset 80
	 * and the thumbnail 60.
	 */
	private void getWindowDensity(){
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		m_iPopWidth = (int) (m_iPopWidth * metric.density);
		m_iPopLeft = (int) (m_iPopLeft * metric.density);
		m_iThumbnailsSize = (int) (m_iThumbnailsSize * metric.density);
	}
	
	/**
	 * A one-pointer ACTION_UP toggles the control bar, and a two-pointer move zooms. The first
	 * move of a pinch saves the starting gap; later moves divide the current gap by it and resize
	 * only when the result differs from the last applied ratio by 0.05 or more, passing its square
	 * root.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pointCount = event.getPointerCount();	//同时触摸点数
		float gap, ratio;
		
		switch(action){
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				// getPointerCount at ACTION_UP still counts the pointer being lifted.
				if (pointCount == 1) {
					if(!m_bControlBarVisiable){
						m_linearLayout_ConBar.setVisibility(View.VISIBLE);
						m_bControlBarVisiable = true;
					}else{
						m_linearLayout_ConBar.setVisibility(View.GONE);
						m_bControlBarVisiable = false;
					}
				}
				// Lifting the last finger clears the saved gap and ratios so the next pinch
				// measures from its own start.
				m_bOldGapSaved = false;
				m_fOldRatio = 0;
				m_dScaleRatio = 1;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				if (pointCount == 2) {
					// getX and getY throw IllegalArgumentException for a pointer index that is not
					// present; that move is then skipped.
					try{
						if(!m_bOldGapSaved){
							m_fX0 = event.getX(0);
							m_fY0 = event.getY(0);
							m_fX1 = event.getX(1);
							m_fY1 = event.getY(1);
							m_fOldGap = getGap(m_fX0, m_fX1	, m_fY0, m_fY1);
							m_bOldGapSaved = true;
						}else{
							m_fX0 = event.getX(0);
							m_fY0 = event.getY(0);
							m_fX1 = event.getX(1);
							m_fY1 = event.getY(1);
							gap = getGap(m_fX0, m_fX1	, m_fY0, m_fY1);
							// Example: starting gap 200, current gap 250, ratio 1.25. The first
							// ratio of the gesture is only recorded; a later move at 1.35 differs
							// by 0.1 and calls setSize with about 1.16.
							ratio	= (m_fOldGap == 0)?1:(gap/m_fOldGap);
							if(m_fOldRatio == 0)
								m_fOldRatio = ratio;
							if(Math.abs(ratio - m_fOldRatio) >= 0.05){
							setSize(Math.sqrt(ratio));
								m_fOldRatio = ratio;
							}
						}
					}catch(java.lang.IllegalArgumentException e) {
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		return super.onTouchEvent(event);
	}
	/**
	 * 初始化白平衡参数pop视图
	 */
	@SuppressLint("HandlerLeak")
	protected void initWBPopupWindow() {
		// Temperature and tint panel. The popup is focusable and an outside tap dismisses it.
		// Slider moves become setValue calls through wbhandler, and camera notifications come back
		// through the same handler once it is m_notifyHandler.
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_wb, null, false);

		pp_wb.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 500, true);
		pp_wb.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_wb.pw.setAnimationStyle(R.style.MyAnimation);
		pp_wb.pw.setOutsideTouchable(true); // 触摸popupwindow外部，popupwindow消失
		pp_wb.pw.setBackgroundDrawable(new BitmapDrawable());
		// On dismiss the panel is marked closed and pw is cleared, so nativeNotify stops
		// forwarding and the next button press builds a new panel.
		pp_wb.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_wb.pw = null;
				m_notifyHandler = null;
				pp_wb.iv_arrow.setVisibility(View.GONE);
			}
		});		

		final TextView tv_temp_value = (TextView) popupWindow_view.findViewById(R.id.tv_ct_value);
		final TextView tv_tint_value = (TextView) popupWindow_view.findViewById(R.id.tv_tint_value);
		final SeekBar sb_temp = (SeekBar) popupWindow_view.findViewById(R.id.control_ctbar);
		final SeekBar sb_tint = (SeekBar) popupWindow_view.findViewById(R.id.control_tintbar);
		final ImageButton btn_wb = (ImageButton) popupWindow_view.findViewById(R.id.btn_ct);
		final ImageButton btn_default_wb = (ImageButton) popupWindow_view.findViewById(R.id.btn_default_wb);

		// Each code has two roles. While m_bTouched is set, the stored value is sent with
		// setValue. Otherwise, with NOTIFY set, the camera's value is clamped to the range and the
		// slider moves only if its step changed; because m_bTouched is false then, the slider
		// callback ignores that move and nothing is sent back.
		Handler wbhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				switch(msg.what){
					case MESSAGE_WB_COLORTEMP:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_TEMP,m_temp.icurValue);
							tv_temp_value.setText(String.valueOf(m_temp.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_temp.icurValue = data.getInt("DATA");
								// Example: a reported 7000 against a maximum of 6500 is stored as
								// 6500.
								if(m_temp.icurValue > m_temp.imax)
									m_temp.icurValue = m_temp.imax;
								if(m_temp.icurValue < m_temp.imin)
									m_temp.icurValue = m_temp.imin;
								iTempCurPos = calcuPos(m_temp);
								if(m_temp.icurPos != iTempCurPos){
									m_temp.icurPos = iTempCurPos;
									sb_temp.setProgress(m_temp.icurPos);
									tv_temp_value.setText(String.valueOf(m_temp.icurValue));
								}
							}
						}
						break;
					case MESSAGE_WB_TINT:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_TINT,m_tint.icurValue);
							tv_tint_value.setText(String.valueOf(m_tint.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_tint.icurValue = data.getInt("DATA");
								if(m_tint.icurValue > m_tint.imax)
									m_tint.icurValue = m_tint.imax;
								if(m_tint.icurValue < m_tint.imin)
									m_tint.icurValue = m_tint.imin;
								iTempCurPos = calcuPos(m_tint);
								if(m_tint.icurPos != iTempCurPos){
									m_tint.icurPos = iTempCurPos;
									sb_tint.setProgress(m_tint.icurPos);
									tv_tint_value.setText(String.valueOf(m_tint.icurValue));
								}
							}
						}
						break;
				}
			}
			
		};
		
		// Set after wbhandler exists and before the controls are filled, so notifications reach
		// this panel from now on.
		m_notifyHandler = wbhandler;
		
		// The controls are live only when a camera is found and playing. Otherwise every control
		// in this panel is disabled, and the sliders still get the 0 to 1000 range.
		if(m_bFoundCam && isPlaying()){
			sb_temp.setEnabled(m_temp.bisAble);
			sb_tint.setEnabled(m_tint.bisAble);
			if(m_temp.bisAble){
				sb_temp.setMax(DEFAULT_MAX_PROGRESS);
				m_temp.icurPos = calcuPos(m_temp);
				sb_temp.setProgress(m_temp.icurPos);
				tv_temp_value.setText(String.valueOf(m_temp.icurValue));
			}
			if(m_tint.bisAble){
				sb_tint.setMax(DEFAULT_MAX_PROGRESS);
				m_tint.icurPos = calcuPos(m_tint);
				sb_tint.setProgress(m_tint.icurPos);
				tv_tint_value.setText(String.valueOf(m_tint.icurValue));
			}
			// The white-balance button follows the tint parameter's availability.
			btn_wb.setEnabled(m_tint.bisAble);
		}else{
			sb_temp.setMax(DEFAULT_MAX_PROGRESS);
			sb_temp.setEnabled(false);
			sb_tint.setMax(DEFAULT_MAX_PROGRESS);
			sb_tint.setEnabled(false);
			btn_wb.setEnabled(false);
			btn_default_wb.setEnabled(false);
		}
		
		sb_temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			// Acts only while the user holds the slider: it stores the step and the derived value,
			// then posts to wbhandler, which sends the value to the camera.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_temp.icurPos = progress;
					m_temp.icurValue = posToValue(m_temp);
					wbhandler.sendEmptyMessage(MESSAGE_WB_COLORTEMP);					
				}
			}
		});
		
		sb_tint.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_tint.icurPos = progress;
					m_tint.icurValue = posToValue(m_tint);
					wbhandler.sendEmptyMessage(MESSAGE_WB_TINT);
				}
			}
		});
		
		// Pausing on press and resuming on release keeps m_bTouched raised around the click.
		// Returning false lets the click listener still run.
		btn_wb.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		// Sends the value 1 for the AWB parameter.
		btn_wb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(TOUPNAM_PARA_AWB,1);
			}
		});
		
		btn_default_wb.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		// Restores defaults only for the sliders that are enabled.
		btn_default_wb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(sb_temp.isEnabled())
					setValue(TOUPNAM_PARA_TEMP,m_temp.idefault);
				if(sb_tint.isEnabled())
					setValue(TOUPNAM_PARA_TINT,m_tint.idefault);
			}
		});
		
	}
	
	
	/**
	 * Panel with automatic white balance and a single temperature slider, used for cameras whose
	 * flags are exactly UVC and WIFI_AP. The temperature slider is disabled while auto white
	 * balance is on.
	 */
	@SuppressLint("HandlerLeak")
	protected void initAWBPopupWindow(){
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_awb, null, false);

		pp_wb.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 500, true);
		pp_wb.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_wb.pw.setAnimationStyle(R.style.MyAnimation);
		pp_wb.pw.setOutsideTouchable(true); // 触摸popupwindow外部，popupwindow消失
		pp_wb.pw.setBackgroundDrawable(new BitmapDrawable());
		pp_wb.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_wb.pw = null;
				m_notifyHandler = null;
				pp_wb.iv_arrow.setVisibility(View.GONE);
			}
		});		

		final TextView tv_temp_value = (TextView) popupWindow_view.findViewById(R.id.tv_awbct_value);
		final SeekBar sb_temp = (SeekBar) popupWindow_view.findViewById(R.id.control_awbctbar);
		final ImageButton btn_default_wb = (ImageButton) popupWindow_view.findViewById(R.id.btn_default_awb);
		final CheckBox cb_autowb = (CheckBox) popupWindow_view.findViewById(R.id.check_autowb);

		Handler wbhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				switch(msg.what){
					case MESSAGE_WB_COLORTEMP:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_TEMP,m_temp.icurValue);
							tv_temp_value.setText(String.valueOf(m_temp.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_temp.icurValue = data.getInt("DATA");
								if(m_temp.icurValue > m_temp.imax)
									m_temp.icurValue = m_temp.imax;
								if(m_temp.icurValue < m_temp.imin)
									m_temp.icurValue = m_temp.imin;
								iTempCurPos = calcuPos(m_temp);
								if(m_temp.icurPos != iTempCurPos){
									m_temp.icurPos = iTempCurPos;
									sb_temp.setProgress(m_temp.icurPos);
									tv_temp_value.setText(String.valueOf(m_temp.icurValue));
								}
							}
						}
						break;
					// m_bAutoWB was already set by nativeNotify; this only copies it into the
					// checkbox and the slider.
					case MESSAGE_AUTOWB:
						if (data.getBoolean("NOTIFY")) {
							cb_autowb.setChecked(m_bAutoWB);
							sb_temp.setEnabled(!m_bAutoWB);
						}
						break;
				}
			}
			
		};
		
		m_notifyHandler = wbhandler;
		
		if(m_bFoundCam && isPlaying()){
			cb_autowb.setChecked(m_bAutoWB);
			cb_autowb.setEnabled(true);
			sb_temp.setEnabled(m_temp.bisAble && !m_bAutoWB);					
			if(m_temp.bisAble){
				sb_temp.setMax(DEFAULT_MAX_PROGRESS);
				m_temp.icurPos = calcuPos(m_temp);
				sb_temp.setProgress(m_temp.icurPos);
				tv_temp_value.setText(String.valueOf(m_temp.icurValue));
			}
		}else{
			cb_autowb.setChecked(false);
			cb_autowb.setEnabled(false);
			sb_temp.setMax(DEFAULT_MAX_PROGRESS);
			sb_temp.setEnabled(false);
			btn_default_wb.setEnabled(false);
		}
		
		sb_temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_temp.icurPos = progress;
					m_temp.icurValue = posToValue(m_temp);
					wbhandler.sendEmptyMessage(MESSAGE_WB_COLORTEMP);					
				}
			}
		});
		
		// The checkbox state takes effect only if the camera call returns the compared result: 1
		// when switching on, SUCCESS (0) when switching off. Otherwise the flag and the slider
		// stay as they were.
		cb_autowb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cb_autowb.isChecked()){
					if(setValue(TOUPNAM_PARA_AWB,1) == 1){
						m_bAutoWB = true;
						sb_temp.setEnabled(!m_bAutoWB);
					}
				}else{
					if(setValue(TOUPNAM_PARA_AWB,0) == SUCCESS){
						m_bAutoWB = false;
						sb_temp.setEnabled(!m_bAutoWB);
					}
				}
			}
		});
		
		btn_default_wb.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		// Restores the default temperature if its slider is enabled, then checks the box whatever
		// the result, and turns auto white balance on.
		btn_default_wb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(sb_temp.isEnabled())
					setValue(TOUPNAM_PARA_TEMP,m_temp.idefault);
				cb_autowb.setChecked(true);
				if(setValue(TOUPNAM_PARA_AWB,1) == 1){
					m_bAutoWB =true;
					sb_temp.setEnabled(!m_bAutoWB);
				}
			}
		});
	}

	/**
	 * Panel with separate red, green and blue gains, used for cameras whose flags are exactly
	 * WBGAIN, CAPTURE and WIFI_AP. It follows the same slider and notification scheme as the other
	 * white-balance panels, with one message code per channel.
	 */
	@SuppressLint("HandlerLeak")
	protected void initRGBWBPopupWindow(){
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_rgbwb, null, false);
	
		pp_wb.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 500, true);
		pp_wb.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_wb.pw.setAnimationStyle(R.style.MyAnimation);
		pp_wb.pw.setOutsideTouchable(true); // 触摸popupwindow外部，popupwindow消失
		pp_wb.pw.setBackgroundDrawable(new BitmapDrawable());
		pp_wb.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_wb.pw = null;
				m_notifyHandler = null;
				pp_wb.iv_arrow.setVisibility(View.GONE);
			}
		});		

		final TextView tv_wbr_value = (TextView) popupWindow_view.findViewById(R.id.tv_wbr_value);
		final TextView tv_wbg_value = (TextView) popupWindow_view.findViewById(R.id.tv_wbg_value);
		final TextView tv_wbb_value = (TextView) popupWindow_view.findViewById(R.id.tv_wbb_value);
		final SeekBar sb_wbr = (SeekBar) popupWindow_view.findViewById(R.id.control_wbrbar);
		final SeekBar sb_wbg = (SeekBar) popupWindow_view.findViewById(R.id.control_wbgbar);
		final SeekBar sb_wbb = (SeekBar) popupWindow_view.findViewById(R.id.control_wbbbar);
		final ImageButton btn_wb = (ImageButton) popupWindow_view.findViewById(R.id.btn_push_rgbwb);
		final ImageButton btn_default_wb = (ImageButton) popupWindow_view.findViewById(R.id.btn_default_rgbwb);
	
		Handler wbhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				switch(msg.what){
					case MESSAGE_WB_RED:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_WBREDGAIN,m_wbr.icurValue);
							tv_wbr_value.setText(String.valueOf(m_wbr.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_wbr.icurValue = data.getInt("DATA");
								if(m_wbr.icurValue > m_wbr.imax)
									m_wbr.icurValue = m_wbr.imax;
								if(m_wbr.icurValue < m_wbr.imin)
									m_wbr.icurValue = m_wbr.imin;
								iTempCurPos = calcuPos(m_wbr);
								if(m_wbr.icurPos != iTempCurPos){
									m_wbr.icurPos = iTempCurPos;
									sb_wbr.setProgress(m_wbr.icurPos);
									tv_wbr_value.setText(String.valueOf(m_wbr.icurValue));
								}
							}
						}
						break;
					case MESSAGE_WB_GREEN:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_WBGREENGAIN,m_wbg.icurValue);
							tv_wbg_value.setText(String.valueOf(m_wbg.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_wbg.icurValue = data.getInt("DATA");
								if(m_wbg.icurValue > m_wbg.imax)
									m_wbg.icurValue = m_wbg.imax;
								if(m_wbg.icurValue < m_wbg.imin)
									m_wbg.icurValue = m_wbg.imin;
								iTempCurPos = calcuPos(m_wbg);
								if(m_wbg.icurPos != iTempCurPos){
									m_wbg.icurPos = iTempCurPos;
									sb_wbg.setProgress(m_wbg.icurPos);
									tv_wbg_value.setText(String.valueOf(m_wbg.icurValue));
								}
							}
						}
						break;
					case MESSAGE_WB_BLUE:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_WBBLUEGAIN,m_wbb.icurValue);
							tv_wbb_value.setText(String.valueOf(m_wbb.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_wbb.icurValue = data.getInt("DATA");
								if(m_wbb.icurValue > m_wbb.imax)
									m_wbb.icurValue = m_wbb.imax;
								if(m_wbb.icurValue < m_wbb.imin)
									m_wbb.icurValue = m_wbb.imin;
								iTempCurPos = calcuPos(m_wbb);
								if(m_wbb.icurPos != iTempCurPos){
									m_wbb.icurPos = iTempCurPos;
									sb_wbb.setProgress(m_wbb.icurPos);
									tv_wbb_value.setText(String.valueOf(m_wbb.icurValue));
								}
							}
						}
						break;
				}
			}
			
		};
		
		m_notifyHandler = wbhandler;
		
		if(m_bFoundCam && isPlaying()){
			sb_wbr.setEnabled(m_wbr.bisAble);
			sb_wbg.setEnabled(m_wbg.bisAble);
			sb_wbb.setEnabled(m_wbb.bisAble);
			if(m_wbr.bisAble){
				sb_wbr.setMax(DEFAULT_MAX_PROGRESS);
				m_wbr.icurPos = calcuPos(m_wbr);
				sb_wbr.setProgress(m_wbr.icurPos);
				tv_wbr_value.setText(String.valueOf(m_wbr.icurValue));
			}
			if(m_wbg.bisAble){
				sb_wbg.setMax(DEFAULT_MAX_PROGRESS);
				m_wbg.icurPos = calcuPos(m_wbg);
				sb_wbg.setProgress(m_wbg.icurPos);
				tv_wbg_value.setText(String.valueOf(m_wbg.icurValue));
			}
			if(m_wbb.bisAble){
				sb_wbb.setMax(DEFAULT_MAX_PROGRESS);
				m_wbb.icurPos = calcuPos(m_wbb);
				sb_wbb.setProgress(m_wbb.icurPos);
				tv_wbb_value.setText(String.valueOf(m_wbb.icurValue));
			}
			// In this panel the white-balance button is enabled for any found, playing camera.
			btn_wb.setEnabled(true);
		}else{
			sb_wbr.setMax(DEFAULT_MAX_PROGRESS);
			sb_wbr.setEnabled(false);
			sb_wbg.setMax(DEFAULT_MAX_PROGRESS);
			sb_wbg.setEnabled(false);
			sb_wbb.setMax(DEFAULT_MAX_PROGRESS);
			sb_wbb.setEnabled(false);
			btn_wb.setEnabled(false);
			btn_default_wb.setEnabled(false);
		}
		
		sb_wbr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_wbr.icurPos = progress;
					m_wbr.icurValue = posToValue(m_wbr);
					wbhandler.sendEmptyMessage(MESSAGE_WB_RED);					
				}
			}
		});
		
		sb_wbg.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_wbg.icurPos = progress;
					m_wbg.icurValue = posToValue(m_wbg);
					wbhandler.sendEmptyMessage(MESSAGE_WB_GREEN);					
				}
			}
		});
		
		sb_wbb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_wbb.icurPos = progress;
					m_wbb.icurValue = posToValue(m_wbb);
					wbhandler.sendEmptyMessage(MESSAGE_WB_BLUE);					
				}
			}
		});	
			
		btn_wb.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		btn_wb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(TOUPNAM_PARA_AWB,1);
			}
		});
		
		btn_default_wb.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		btn_default_wb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(sb_wbr.isEnabled())
					setValue(TOUPNAM_PARA_WBREDGAIN,m_wbr.idefault);
				if(sb_wbg.isEnabled())
					setValue(TOUPNAM_PARA_WBGREENGAIN,m_wbg.idefault);
				if(sb_wbb.isEnabled())
					setValue(TOUPNAM_PARA_WBBLUEGAIN,m_wbb.idefault);
			}
		});
	}
		
	//获得白平衡模式：根据相机标志组合选择面板
	private void getWBPopupWindow(){
		// Toggles: an open panel is dismissed, otherwise a new one is built. The choice compares
		// the whole getFlag value: exactly 0x49 (WBGAIN, CAPTURE, WIFI_AP) builds the RGB panel,
		// exactly 0x21 (UVC, WIFI_AP) the auto panel, and anything else, including these bits plus
		// others, the temperature and tint panel.
		if(pp_wb.pw != null){
			m_bPupVisible = false;
			pp_wb.pw.dismiss();
			m_notifyHandler = null;
			pp_wb.iv_arrow.setVisibility(View.GONE);
		}else{
			m_bPupVisible = true;
			if((TOUPNAM_FLAG_WBGAIN | TOUPNAM_FLAG_CAPTURE | TOUPNAM_FLAG_WIFI_AP) == getFlag())
				initRGBWBPopupWindow();
			else if((TOUPNAM_FLAG_UVC | TOUPNAM_FLAG_WIFI_AP) == getFlag())
				initAWBPopupWindow();
			else
				initWBPopupWindow();
		}
	}
	
	/**
	 * 初始化曝光参数pop视图
	 */
	@SuppressLint("HandlerLeak")
	protected void initExpPopupWindow(){
		// Exposure panel with target, time and gain sliders. Auto exposure enables only the target
		// slider, and manual exposure enables only time and gain.
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_exp, null, false);
		
		pp_exp.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 650, true);		
		pp_exp.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_exp.pw.setAnimationStyle(R.style.MyAnimation);
		pp_exp.pw.setOutsideTouchable(true); 				// 触摸popupwindow外部，popupwindow消失
		pp_exp.pw.setBackgroundDrawable(new BitmapDrawable());
		pp_exp.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_exp.pw = null;
				m_notifyHandler = null;
				pp_exp.iv_arrow.setVisibility(View.GONE);
			}
		});
		
		final TextView tv_exp_target = (TextView) popupWindow_view.findViewById(R.id.tv_exp_value);
		final TextView tv_exptime_value = (TextView) popupWindow_view.findViewById(R.id.tv_exptime_value);
		final TextView tv_gain_value = (TextView) popupWindow_view.findViewById(R.id.tv_gain_value);
		final SeekBar sb_target = (SeekBar) popupWindow_view.findViewById(R.id.control_expbar);
		final SeekBar sb_exp_time = (SeekBar) popupWindow_view.findViewById(R.id.control_exptimebar);
		final SeekBar sb_gain  = (SeekBar) popupWindow_view.findViewById(R.id.control_gainbar);

		final CheckBox cb_autoexp = (CheckBox) popupWindow_view.findViewById(R.id.check_autoexp);
		final ImageButton btn_default = (ImageButton) popupWindow_view.findViewById(R.id.btn_default_exp);

		Handler exphandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				
				switch(msg.what){
					// m_bAutoExp was already updated by nativeNotify; this only refreshes the
					// controls.
					case MESSAGE_AEXPO:
						if (data.getBoolean("NOTIFY")) {
							cb_autoexp.setChecked(m_bAutoExp);
							sb_target.setEnabled(m_bAutoExp);
							sb_exp_time.setEnabled(!m_bAutoExp);
							sb_gain.setEnabled(!m_bAutoExp);
						}
						break;
					case MESSAGE_EXP_TIME:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_EXPOTIME,m_exptime.icurValue);
							// Exposure time is shown divided by 1000 with "ms"; for example 25000
							// shows as 25.0ms.
							tv_exptime_value.setText(String.valueOf(m_exptime.icurValue/1000f)+"ms");
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_exptime.icurValue = data.getInt("DATA");
								if(m_exptime.icurValue > m_exptime.imax)
									m_exptime.icurValue = m_exptime.imax;
								if(m_exptime.icurValue < m_exptime.imin)
									m_exptime.icurValue = m_exptime.imin;
								iTempCurPos = calcuPos(m_exptime);
								if(m_exptime.icurPos != iTempCurPos){
									m_exptime.icurPos = iTempCurPos;
									sb_exp_time.setProgress(m_exptime.icurPos);
									tv_exptime_value.setText(String.valueOf(m_exptime.icurValue/1000f)+"ms");
								}
							}
						}
						break;
					case MESSAGE_GAIN:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_AGAIN,m_gain.icurValue);
							// Gain is shown as it is when m_denoise is adjustable and divided by
							// 100 otherwise; for example 150 shows as 1.5.
							tv_gain_value.setText(String.valueOf(m_gain.icurValue/(m_denoise.bisAble?1f:100f)));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_gain.icurValue = data.getInt("DATA");
								if(m_gain.icurValue > m_gain.imax)
									m_gain.icurValue = m_gain.imax;
								if(m_gain.icurValue < m_gain.imin)
									m_gain.icurValue = m_gain.imin;
								iTempCurPos = calcuPos(m_gain);
								if(m_gain.icurPos != iTempCurPos){
									m_gain.icurPos = iTempCurPos;
									sb_gain.setProgress(m_gain.icurPos);
									tv_gain_value.setText(String.valueOf(m_gain.icurValue/(m_denoise.bisAble?1f:100f)));
								}
							}
						}
						break;
					case MESSAGE_TARGET:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_AEXPOTARGET,m_target.icurValue);
							tv_exp_target.setText(String.valueOf(m_target.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_target.icurValue = data.getInt("DATA");
								if(m_target.icurValue > m_target.imax)
									m_target.icurValue = m_target.imax;
								if(m_target.icurValue < m_target.imin)
									m_target.icurValue = m_target.imin;
								iTempCurPos = calcuPos(m_target);
								if(m_target.icurPos != iTempCurPos){
									m_target.icurPos = iTempCurPos;
									sb_target.setProgress(m_target.icurPos);
									tv_exp_target.setText(String.valueOf(m_target.icurValue));
								}
							}
						}
						break;
					// Shows the default values in the text fields without moving the sliders.
					case MESSAGE_DEFAULT_EXP:
						tv_exp_target.setText(String.valueOf(m_target.idefault));
						tv_exptime_value.setText(String.valueOf(m_exptime.idefault/1000f)+"ms");
						tv_gain_value.setText(String.valueOf(m_gain.idefault/(m_denoise.bisAble?1f:100f)));
						break;
				}
			}
		};		
		m_notifyHandler = exphandler;
		
		// With a playing camera, the checkbox comes from m_bAutoExp, the target slider is enabled
		// only in auto mode, and time and gain only in manual mode. Range and position are set
		// only for adjustable parameters.
		if(m_bFoundCam && isPlaying()){
			cb_autoexp.setChecked(m_bAutoExp);
			sb_target.setEnabled(m_bAutoExp);
			sb_exp_time.setEnabled(!m_bAutoExp);
			sb_gain.setEnabled(!m_bAutoExp);
			if(m_target.bisAble){
				sb_target.setMax(DEFAULT_MAX_PROGRESS);
				m_target.icurPos = calcuPos(m_target);
				sb_target.setProgress(m_target.icurPos);
				tv_exp_target.setText(String.valueOf(m_target.icurValue));
			}
			if(m_exptime.bisAble){
				sb_exp_time.setMax(DEFAULT_MAX_PROGRESS);
				m_exptime.icurPos = calcuPos(m_exptime);
				sb_exp_time.setProgress(m_exptime.icurPos);
				tv_exptime_value.setText(String.valueOf(m_exptime.icurValue/1000f)+"ms");
			}
			if(m_gain.bisAble){
				sb_gain.setMax(DEFAULT_MAX_PROGRESS);
				m_gain.icurPos = calcuPos(m_gain);
				sb_gain.setProgress(m_gain.icurPos);
				tv_gain_value.setText(String.valueOf(m_gain.icurValue/(m_denoise.bisAble?1f:100f)));
			}
		}else{
			cb_autoexp.setEnabled(false);
			sb_target.setEnabled(false);
			sb_target.setMax(DEFAULT_MAX_PROGRESS);
			sb_exp_time.setEnabled(false);
			sb_exp_time.setMax(DEFAULT_MAX_PROGRESS);
			sb_gain.setEnabled(false);
			sb_gain.setMax(DEFAULT_MAX_PROGRESS);
			btn_default.setEnabled(false);
		}
		
		sb_target.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_target.icurPos = progress;
					m_target.icurValue = posToValue(m_target);
					exphandler.sendEmptyMessage(MESSAGE_TARGET);
				}
			}
		});
		
		sb_exp_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_exptime.icurPos = progress;
					m_exptime.icurValue = posToValue(m_exptime);
					exphandler.sendEmptyMessage(MESSAGE_EXP_TIME);
				}
			}
		});
		
		sb_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_gain.icurPos = progress;
					m_gain.icurValue = posToValue(m_gain);
					exphandler.sendEmptyMessage(MESSAGE_GAIN);
				}
			}
		});
		
		cb_autoexp.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(cb_autoexp.isChecked()){
					// Switching on takes effect when setValue returns 1, switching off when it
					// returns SUCCESS.
					if(setValue(TOUPNAM_PARA_AEXPO,1) == 1){
						m_bAutoExp = true;
						sb_target.setEnabled(m_bAutoExp);
						sb_exp_time.setEnabled(!m_bAutoExp);
						sb_gain.setEnabled(!m_bAutoExp);
					}
				}else{
					if(setValue(TOUPNAM_PARA_AEXPO,0) == SUCCESS){
						m_bAutoExp = false;
						sb_target.setEnabled(m_bAutoExp);
						sb_exp_time.setEnabled(!m_bAutoExp);
						sb_gain.setEnabled(!m_bAutoExp);
					}
				}
			}
		});
		
		btn_default.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		// Sends all three defaults. This handler does not move the sliders itself.
		btn_default.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setValue(TOUPNAM_PARA_AEXPOTARGET,m_target.idefault);
				setValue(TOUPNAM_PARA_EXPOTIME,m_exptime.idefault);
				setValue(TOUPNAM_PARA_AGAIN,m_gain.idefault);
			}
		});
	}
	
	/**
	 * Low-light exposure panel for cameras whose flags are exactly UVC and WIFI_AP: time and gain
	 * sliders plus auto exposure and low-light checkboxes. Gain is always shown divided by 100
	 * here, with no m_denoise check.
	 */
	@SuppressLint("HandlerLeak")
	protected void initLLExpPopupWindow(){
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_llexp, null, false);
		
		pp_exp.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 650, true);		
		pp_exp.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_exp.pw.setAnimationStyle(R.style.MyAnimation);
		pp_exp.pw.setOutsideTouchable(true); // 触摸popupwindow外部，popupwindow消失
		pp_exp.pw.setBackgroundDrawable(new BitmapDrawable());
		pp_exp.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_exp.pw = null;
				m_notifyHandler = null;
				pp_exp.iv_arrow.setVisibility(View.GONE);
			}
		});
		
		final TextView tv_exptime_value = (TextView) popupWindow_view.findViewById(R.id.tv_llexptime_value);
		final TextView tv_gain_value = (TextView) popupWindow_view.findViewById(R.id.tv_llgain_value);
		final SeekBar sb_exp_time = (SeekBar) popupWindow_view.findViewById(R.id.control_llexptimebar);
		final SeekBar sb_gain  = (SeekBar) popupWindow_view.findViewById(R.id.control_llgainbar);

		final CheckBox cb_autoexp = (CheckBox) popupWindow_view.findViewById(R.id.check_autollexp);
		final CheckBox cb_lowlight = (CheckBox) popupWindow_view.findViewById(R.id.check_lowlight);
		final ImageButton btn_default = (ImageButton) popupWindow_view.findViewById(R.id.btn_default_llexp);

		Handler exphandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				
				switch(msg.what){
					case MESSAGE_LOWLIGHTCOMPENSATION:
						if (data.getBoolean("NOTIFY")) {
							cb_lowlight.setChecked(m_bLowLight);
						}
						break;
					case MESSAGE_AEXPO:
						if (data.getBoolean("NOTIFY")) {
							cb_autoexp.setChecked(m_bAutoExp);
							cb_lowlight.setEnabled(m_bAutoExp);
							sb_exp_time.setEnabled(!m_bAutoExp);
							sb_gain.setEnabled(!m_bAutoExp);
						}
						break;
					case MESSAGE_EXP_TIME:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_EXPOTIME,m_exptime.icurValue);
							tv_exptime_value.setText(String.valueOf(m_exptime.icurValue/1000f)+"ms");
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_exptime.icurValue = data.getInt("DATA");
								if(m_exptime.icurValue > m_exptime.imax)
									m_exptime.icurValue = m_exptime.imax;
								if(m_exptime.icurValue < m_exptime.imin)
									m_exptime.icurValue = m_exptime.imin;
								iTempCurPos = calcuPos(m_exptime);
								if(m_exptime.icurPos != iTempCurPos){
									m_exptime.icurPos = iTempCurPos;
									sb_exp_time.setProgress(m_exptime.icurPos);
									tv_exptime_value.setText(String.valueOf(m_exptime.icurValue/1000f)+"ms");
								}
							}
						}
						break;
					case MESSAGE_GAIN:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_AGAIN,m_gain.icurValue);
							tv_gain_value.setText(String.valueOf(m_gain.icurValue/100f));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_gain.icurValue = data.getInt("DATA");
								if(m_gain.icurValue > m_gain.imax)
									m_gain.icurValue = m_gain.imax;
								if(m_gain.icurValue < m_gain.imin)
									m_gain.icurValue = m_gain.imin;
								iTempCurPos = calcuPos(m_gain);
								if(m_gain.icurPos != iTempCurPos){
									m_gain.icurPos = iTempCurPos;
									sb_gain.setProgress(m_gain.icurPos);
									tv_gain_value.setText(String.valueOf(m_gain.icurValue/100f));
								}
							}
						}
						break;
					case MESSAGE_DEFAULT_EXP:
						tv_exptime_value.setText(String.valueOf(m_exptime.idefault/1000f)+"ms");
						tv_gain_value.setText(String.valueOf(m_gain.idefault/100f));
						break;
				}
			}
		};		
		m_notifyHandler = exphandler;
		
		if(m_bFoundCam && isPlaying()){
			cb_autoexp.setChecked(m_bAutoExp);
			// Low-light compensation can be toggled only while auto exposure is on.
			cb_lowlight.setEnabled(m_bAutoExp);
			cb_lowlight.setChecked(m_bLowLight);
			sb_exp_time.setEnabled(!m_bAutoExp);
			sb_gain.setEnabled(!m_bAutoExp);
		if(m_exptime.bisAble){
			sb_exp_time.setMax(DEFAULT_MAX_PROGRESS);
			m_exptime.icurPos = calcuPos(m_exptime);
			sb_exp_time.setProgress(m_exptime.icurPos);
			tv_exptime_value.setText(String.valueOf(m_exptime.icurValue/1000f)+"ms");
		}
		if(m_gain.bisAble){
			sb_gain.setMax(DEFAULT_MAX_PROGRESS);
			m_gain.icurPos = calcuPos(m_gain);
			sb_gain.setProgress(m_gain.icurPos);
			tv_gain_value.setText(String.valueOf(m_gain.icurValue/100f));
		}
		}else{
			cb_autoexp.setEnabled(false);
			cb_lowlight.setEnabled(false);
			sb_exp_time.setEnabled(false);
			sb_exp_time.setMax(DEFAULT_MAX_PROGRESS);
			sb_gain.setEnabled(false);
			sb_gain.setMax(DEFAULT_MAX_PROGRESS);
			btn_default.setEnabled(false);
		}
		
		sb_exp_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_exptime.icurPos = progress;
					m_exptime.icurValue = posToValue(m_exptime);
					exphandler.sendEmptyMessage(MESSAGE_EXP_TIME);
				}
			}
		});
		
		sb_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_gain.icurPos = progress;
					m_gain.icurValue = posToValue(m_gain);
					exphandler.sendEmptyMessage(MESSAGE_GAIN);
				}
			}
		});
		
		cb_autoexp.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Unlike the MESSAGE_AEXPO case, this click does not change whether the low-light
				// checkbox is enabled.
				if(cb_autoexp.isChecked()){
					if(setValue(TOUPNAM_PARA_AEXPO,1) == 1){
						m_bAutoExp = true;
						sb_exp_time.setEnabled(!m_bAutoExp);
						sb_gain.setEnabled(!m_bAutoExp);
					}
				}else{
					if(setValue(TOUPNAM_PARA_AEXPO,0) == SUCCESS){
						m_bAutoExp = false;
						sb_exp_time.setEnabled(!m_bAutoExp);
						sb_gain.setEnabled(!m_bAutoExp);
					}
				}
			}
		});
		
		// Sends the checkbox state. m_bLowLight itself changes only through notifications.
		cb_lowlight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cb_lowlight.isChecked()){
					setValue(TOUPNAM_PARA_LOWLIGHTCOMPENSATION,1);
				}else{
					setValue(TOUPNAM_PARA_LOWLIGHTCOMPENSATION,0);
				}
			}
		});
		
		btn_default.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		btn_default.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setValue(TOUPNAM_PARA_EXPOTIME,m_exptime.idefault);
				setValue(TOUPNAM_PARA_AGAIN,m_gain.idefault);
			}
		});
	}
	
	//获得曝光模式：根据相机标志组合选择面板
	private void getExpPopupWindow(){
		// Same toggle as the white-balance chooser. Exactly 0x21 (UVC and WIFI_AP) picks the
		// low-light panel; any other flag value picks the standard exposure panel.
		if(pp_exp.pw != null){
			m_bPupVisible = false;
			pp_exp.pw.dismiss();
			m_notifyHandler = null;
			pp_exp.iv_arrow.setVisibility(View.GONE);
		}else{
			m_bPupVisible = true;
			if((TOUPNAM_FLAG_UVC | TOUPNAM_FLAG_WIFI_AP) == getFlag())
				initLLExpPopupWindow();
			else
				initExpPopupWindow();
		}
	}
	
	/**
	 * 初始化颜色设置参数pop视图
	 */
	@SuppressLint("HandlerLeak")
	protected void initColorPopupWindow() {
		// Hue, saturation, brightness, contrast and gamma sliders. Each slider gets its range and
		// position before its enabled state is applied. Gamma is shown divided by 100 when
		// m_denoise is adjustable, the opposite of the gain rule in the exposure panel.
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_color, null, false);

		pp_color.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 750, true);
		pp_color.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_color.pw.setAnimationStyle(R.style.MyAnimation);
		pp_color.pw.setOutsideTouchable(true); // 触摸popupwindow外部，popupwindow消失
		pp_color.pw.setBackgroundDrawable(new BitmapDrawable());
		pp_color.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_color.pw = null;
				m_notifyHandler = null;
				pp_color.iv_arrow.setVisibility(View.GONE);
			}
		});		

		final TextView tv_hue_value = (TextView) popupWindow_view.findViewById(R.id.tv_hue_value);
		final TextView tv_saturation_value = (TextView) popupWindow_view.findViewById(R.id.tv_saturation_value);
		final TextView tv_brightness_value = (TextView) popupWindow_view.findViewById(R.id.tv_brightness_value);
		final TextView tv_contrast_value = (TextView) popupWindow_view.findViewById(R.id.tv_contrast_value);
		final TextView tv_gamma_value = (TextView) popupWindow_view.findViewById(R.id.tv_gamma_value);
		final SeekBar sb_hue = (SeekBar) popupWindow_view.findViewById(R.id.control_huebar);
		final SeekBar sb_saturation = (SeekBar) popupWindow_view.findViewById(R.id.control_saturationbar);
		final SeekBar sb_contrast = (SeekBar) popupWindow_view.findViewById(R.id.control_contrastbar);
		final SeekBar sb_brightness = (SeekBar) popupWindow_view.findViewById(R.id.control_brightnessbar);
		final SeekBar sb_gamma = (SeekBar) popupWindow_view.findViewById(R.id.control_gammabar);
		final ImageButton btn_default_color = (ImageButton) popupWindow_view.findViewById(R.id.btn_default_color);
		
		Handler colorhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				
				switch(msg.what){
					case MESSAGE_COLOR_HUE:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_HUE,m_hue.icurValue);
							tv_hue_value.setText(String.valueOf(m_hue.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_hue.icurValue = data.getInt("DATA");
								if(m_hue.icurValue > m_hue.imax)
									m_hue.icurValue = m_hue.imax;
								if(m_hue.icurValue < m_hue.imin)
									m_hue.icurValue = m_hue.imin;
								iTempCurPos = calcuPos(m_hue);
								if(m_hue.icurPos != iTempCurPos){
									m_hue.icurPos = iTempCurPos;
									sb_hue.setProgress(m_hue.icurPos);
									tv_hue_value.setText(String.valueOf(m_hue.icurValue));
								}
							}
						}
						break;
					case MESSAGE_COLOR_SATURATION:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_SATURATION,m_saturation.icurValue);
							tv_saturation_value.setText(String.valueOf(m_saturation.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_saturation.icurValue = data.getInt("DATA");
								if(m_saturation.icurValue > m_saturation.imax)
									m_saturation.icurValue = m_saturation.imax;
								if(m_saturation.icurValue < m_saturation.imin)
									m_saturation.icurValue = m_saturation.imin;
								iTempCurPos = calcuPos(m_saturation);
								if(m_saturation.icurPos != iTempCurPos){
									m_saturation.icurPos = iTempCurPos;
									sb_saturation.setProgress(m_saturation.icurPos);
									tv_saturation_value.setText(String.valueOf(m_saturation.icurValue));
								}
							}
						}
						break;
					case MESSAGE_COLOR_BRIGHTNESS:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_BRIGHTNESS,m_brightness.icurValue);
							tv_brightness_value.setText(String.valueOf(m_brightness.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_brightness.icurValue = data.getInt("DATA");
								if(m_brightness.icurValue > m_brightness.imax)
									m_brightness.icurValue = m_brightness.imax;
								if(m_brightness.icurValue < m_brightness.imin)
									m_brightness.icurValue = m_brightness.imin;
								iTempCurPos = calcuPos(m_brightness);
								if(m_brightness.icurPos != iTempCurPos){
									m_brightness.icurPos = iTempCurPos;
									sb_brightness.setProgress(m_brightness.icurPos);
									tv_brightness_value.setText(String.valueOf(m_brightness.icurValue));
								}
							}
						}
						break;
					case MESSAGE_COLOR_CONTRAST:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_CONTRAST,m_contrast.icurValue);
							tv_contrast_value.setText(String.valueOf(m_contrast.icurValue));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_contrast.icurValue = data.getInt("DATA");
								if(m_contrast.icurValue > m_contrast.imax)
									m_contrast.icurValue = m_contrast.imax;
								if(m_contrast.icurValue < m_contrast.imin)
									m_contrast.icurValue = m_contrast.imin;
								iTempCurPos = calcuPos(m_contrast);
								if(m_contrast.icurPos != iTempCurPos){
									m_contrast.icurPos = iTempCurPos;
									sb_contrast.setProgress(m_contrast.icurPos);
									tv_contrast_value.setText(String.valueOf(m_contrast.icurValue));
								}
							}
						}
						break;
					case MESSAGE_COLOR_GAMMA:
						if(m_bTouched){
							setValue(TOUPNAM_PARA_GAMMA,m_gamma.icurValue);
							tv_gamma_value.setText(String.valueOf(m_gamma.icurValue/(m_denoise.bisAble?100f:1f)));
						}else{
							if (data.getBoolean("NOTIFY")) {
								m_gamma.icurValue = data.getInt("DATA");
								if(m_gamma.icurValue > m_gamma.imax)
									m_gamma.icurValue = m_gamma.imax;
								if(m_gamma.icurValue < m_gamma.imin)
									m_gamma.icurValue = m_gamma.imin;
								iTempCurPos = calcuPos(m_gamma);
								if(m_gamma.icurPos != iTempCurPos){
									m_gamma.icurPos = iTempCurPos;
									sb_gamma.setProgress(m_gamma.icurPos);
									tv_gamma_value.setText(String.valueOf(m_gamma.icurValue/(m_denoise.bisAble?100f:1f)));
								}
							}
						}
						break;
					// Shows the default values in the text fields without moving the sliders.
					case MESSAGE_DEFAULT_COLOR:
						tv_hue_value.setText(String.valueOf(m_hue.idefault));
						tv_saturation_value.setText(String.valueOf(m_saturation.idefault));
						tv_brightness_value.setText(String.valueOf(m_brightness.idefault));
						tv_contrast_value.setText(String.valueOf(m_contrast.idefault));
						tv_gamma_value.setText(String.valueOf(m_gamma.idefault/(m_denoise.bisAble?100f:1f)));
						break;
				}
			}
			
		};
		
		m_notifyHandler = colorhandler;
		
		if(m_bFoundCam && isPlaying()){
			sb_hue.setMax(DEFAULT_MAX_PROGRESS);
			m_hue.icurPos = calcuPos(m_hue);
			sb_hue.setProgress(m_hue.icurPos);
			tv_hue_value.setText(String.valueOf(m_hue.icurValue));
			sb_hue.setEnabled(m_hue.bisAble);
			
			sb_saturation.setMax(DEFAULT_MAX_PROGRESS);
			m_saturation.icurPos = calcuPos(m_saturation);
			sb_saturation.setProgress(m_saturation.icurPos);
			tv_saturation_value.setText(String.valueOf(m_saturation.icurValue));
			sb_saturation.setEnabled(m_saturation.bisAble);
			
			sb_brightness.setMax(DEFAULT_MAX_PROGRESS);
			m_brightness.icurPos = calcuPos(m_brightness);
			sb_brightness.setProgress(m_brightness.icurPos);
			tv_brightness_value.setText(String.valueOf(m_brightness.icurValue));
			sb_brightness.setEnabled(m_brightness.bisAble);
			
			sb_contrast.setMax(DEFAULT_MAX_PROGRESS);
			m_contrast.icurPos = calcuPos(m_contrast);
			sb_contrast.setProgress(m_contrast.icurPos);
			tv_contrast_value.setText(String.valueOf(m_contrast.icurValue));
			sb_contrast.setEnabled(m_contrast.bisAble);
			
			sb_gamma.setMax(DEFAULT_MAX_PROGRESS);
			m_gamma.icurPos = calcuPos(m_gamma);
			sb_gamma.setProgress(m_gamma.icurPos);
			tv_gamma_value.setText(String.valueOf(m_gamma.icurValue/(m_denoise.bisAble?100f:1f)));
			sb_gamma.setEnabled(m_gamma.bisAble);
		}else{
			sb_hue.setMax(DEFAULT_MAX_PROGRESS);
			sb_hue.setEnabled(false);
			sb_saturation.setMax(DEFAULT_MAX_PROGRESS);
			sb_saturation.setEnabled(false);
			sb_brightness.setMax(DEFAULT_MAX_PROGRESS);
			sb_brightness.setEnabled(false);
			sb_contrast.setMax(DEFAULT_MAX_PROGRESS);
			sb_contrast.setEnabled(false);
			sb_gamma.setMax(DEFAULT_MAX_PROGRESS);
			sb_gamma.setEnabled(false);
			btn_default_color.setEnabled(false);
		}
		
		sb_hue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_hue.icurPos = progress;
					m_hue.icurValue = posToValue(m_hue);
					colorhandler.sendEmptyMessage(MESSAGE_COLOR_HUE);
				}
			}
		});
		
		sb_saturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_saturation.icurPos = progress;
					m_saturation.icurValue = posToValue(m_saturation);
					colorhandler.sendEmptyMessage(MESSAGE_COLOR_SATURATION);
				}
			}
		});
		
		sb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_brightness.icurPos = progress;
					m_brightness.icurValue = posToValue(m_brightness);
					colorhandler.sendEmptyMessage(MESSAGE_COLOR_BRIGHTNESS);
				}
			}
		});

		sb_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_contrast.icurPos = progress;
					m_contrast.icurValue = posToValue(m_contrast);
					colorhandler.sendEmptyMessage(MESSAGE_COLOR_CONTRAST);
				}
			}
		});

		sb_gamma.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setResume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setPause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(m_bTouched){
					m_gamma.icurPos = progress;
					m_gamma.icurValue = posToValue(m_gamma);
					colorhandler.sendEmptyMessage(MESSAGE_COLOR_GAMMA);
				}
			}
		});
		
		btn_default_color.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					setPause();
				if(event.getAction() == MotionEvent.ACTION_UP)
					setResume();
				return false;
			}
		});
		
		// Resets only the enabled sliders to their defaults.
		btn_default_color.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sb_hue.isEnabled())
					setValue(TOUPNAM_PARA_HUE,m_hue.idefault);
				if(sb_saturation.isEnabled())
					setValue(TOUPNAM_PARA_SATURATION,m_saturation.idefault);
				if(sb_brightness.isEnabled())
					setValue(TOUPNAM_PARA_BRIGHTNESS,m_brightness.idefault);
				if(sb_contrast.isEnabled())
					setValue(TOUPNAM_PARA_CONTRAST,m_contrast.idefault);
				if(sb_gamma.isEnabled())
					setValue(TOUPNAM_PARA_GAMMA,m_gamma.idefault);
			}
		});

	}

	//获得颜色设置参数
	private void getColorPopupWindow(){
		
		// Closes the open color panel or builds a new one; there is only one kind of color panel.
		if(pp_color.pw != null){
			m_bPupVisible = false;
			pp_color.pw.dismiss();
			m_notifyHandler = null;
			pp_color.iv_arrow.setVisibility(View.GONE);
		}else{
			m_bPupVisible = true;
			initColorPopupWindow();
		}
	}
	
	/**
	 * 初始化补光可设置参数pop视图
	 */
	@SuppressLint("HandlerLeak")
	protected void initLightPopupWindow(){
		// Light-frequency panel with three exclusive buttons for 60 Hz, 50 Hz and direct current.
		// They are set from m_iHZ and send HZ values 0, 1 and 2. The flash checkbox is checked and
		// locked when connected, and disabled otherwise.
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_light, null, false);
		
		pp_light.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 500, true);		
		pp_light.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_light.pw.setAnimationStyle(R.style.MyAnimation);
		pp_light.pw.setOutsideTouchable(true); // 触摸popupwindow外部，popupwindow消失
		pp_light.pw.setBackgroundDrawable(new BitmapDrawable());
		pp_light.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_light.pw = null;
				m_notifyHandler = null;
				pp_light.iv_arrow.setVisibility(View.GONE);
			}
		});
		
		final CheckBox cb_flash = (CheckBox) popupWindow_view.findViewById(R.id.check_flash);
		final RadioButton rb_ac50 = (RadioButton) popupWindow_view.findViewById(R.id.radio_AC50);
		final RadioButton rb_ac60 = (RadioButton) popupWindow_view.findViewById(R.id.radio_AC60);
		final RadioButton rb_dc = (RadioButton) popupWindow_view.findViewById(R.id.radio_DC);
		
		// Receives MESSAGE_AC60 plus the value from nativeNotify, checks the matching button and
		// clears the other two.
		Handler lighthandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
					case MESSAGE_AC60:
						rb_dc.setChecked(false);
						rb_ac50.setChecked(false);
						rb_ac60.setChecked(true);
						break;
					case MESSAGE_AC50:
						rb_ac60.setChecked(false);
						rb_dc.setChecked(false);
						rb_ac50.setChecked(true);
						break;
					case MESSAGE_DC:
						rb_ac50.setChecked(false);
						rb_ac60.setChecked(false);
						rb_dc.setChecked(true);
						break;
				}
			}
		};
		m_notifyHandler = lighthandler;
		
		if(m_bFoundCam && isPlaying()){
			cb_flash.setChecked(true);
			cb_flash.setEnabled(false);
			// An m_iHZ outside 0 to 2 leaves all three buttons unchecked.
			switch(m_iHZ){
				case 0:
					rb_ac60.setChecked(true);
					break;
				case 1:
					rb_ac50.setChecked(true);
					break;
				case 2:
					rb_dc.setChecked(true);
					break;
			}
		}else{
			cb_flash.setEnabled(false);
			rb_ac60.setEnabled(false);
			rb_ac50.setEnabled(false);
			rb_dc.setEnabled(false);
		}
		
		// The buttons are cleared by hand, so each click unchecks the other two before sending its
		// value.
		rb_ac50.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_ac60.setChecked(false);
				rb_dc.setChecked(false);
				setValue(TOUPNAM_PARA_HZ,1);
			}
		});
		
		rb_ac60.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_ac50.setChecked(false);
				rb_dc.setChecked(false);
				setValue(TOUPNAM_PARA_HZ,0);
			}
		});
		
		rb_dc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_ac50.setChecked(false);
				rb_ac60.setChecked(false);
				setValue(TOUPNAM_PARA_HZ,2);
			}
		});
	}
	
	/**
	 * Same toggle as the other panels; m_notifyHandler is cleared by the dismiss listener.
	 */
	private void getLightPopupWindow(){
		
		if(pp_light.pw != null){
			m_bPupVisible = false;
			pp_light.pw.dismiss();
			pp_light.iv_arrow.setVisibility(View.GONE);
		}else{
			m_bPupVisible = true;
			initLightPopupWindow();
		}
	}
	
	/**
	 * Sampling panel: binning or skip as two radio buttons that send BINSKIP 0 or 1, plus two
	 * speed sliders that stay disabled in every branch.
	 */
	@SuppressLint("HandlerLeak")
	protected void initSpeedPopupWindow(){
		View popupWindow_view = getLayoutInflater().inflate(R.layout.panel_speed, null, false);
		
		pp_speed.pw = new PopupWindow(popupWindow_view, m_iPopWidth, 600, true);		
		pp_speed.pw.setHeight(LayoutParams.WRAP_CONTENT);
		pp_speed.pw.setAnimationStyle(R.style.MyAnimation);
		pp_speed.pw.setOutsideTouchable(true); // 触摸popupwindow外部，popupwindow消失
		pp_speed.pw.setBackgroundDrawable(new BitmapDrawable());
		pp_speed.pw.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				m_bPupVisible = false;
				pp_speed.pw = null;
				m_notifyHandler = null;
				pp_speed.iv_arrow.setVisibility(View.GONE);
			}
		});
		
		final RadioButton rb_bin = (RadioButton) popupWindow_view.findViewById(R.id.radio_Bin);
		final RadioButton rb_skip = (RadioButton) popupWindow_view.findViewById(R.id.radio_Skip);
		final SeekBar sb_code = (SeekBar) popupWindow_view.findViewById(R.id.control_codespeedbar);
		final SeekBar sb_frame = (SeekBar) popupWindow_view.findViewById(R.id.control_framespeedbar);
		
		// MESSAGE_BIN or MESSAGE_SKIP from nativeNotify selects the matching button.
		Handler samplehandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
					case MESSAGE_BIN:
						rb_skip.setChecked(false);
						rb_bin.setChecked(true);
						break;
					case MESSAGE_SKIP:
						rb_bin.setChecked(false);
						rb_skip.setChecked(true);
						break;
				}
			}
		};
		
		m_notifyHandler = samplehandler;
		
		if(m_bFoundCam && isPlaying()){
			sb_code.setMax(DEFAULT_MAX_PROGRESS);
			sb_code.setEnabled(false);
			sb_frame.setMax(DEFAULT_MAX_PROGRESS);
			sb_frame.setEnabled(false);		
			if(m_bSkip){
				rb_skip.setChecked(true);
			}else{
				rb_bin.setChecked(true);
			}
		}else{
			sb_code.setMax(DEFAULT_MAX_PROGRESS);
			sb_code.setEnabled(false);
			sb_frame.setMax(DEFAULT_MAX_PROGRESS);
			sb_frame.setEnabled(false);
			rb_bin.setEnabled(false);
			rb_skip.setEnabled(false);
		}
		
		rb_bin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_skip.setChecked(false);
				setValue(TOUPNAM_PARA_BINSKIP,0);
			}
		});
		
		rb_skip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_bin.setChecked(false);
				setValue(TOUPNAM_PARA_BINSKIP,1);
			}
		});
		
		sb_code.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		
		sb_frame.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
	
	/**
	 * Closes the open sampling panel or builds a new one; m_notifyHandler is cleared by the
	 * dismiss listener.
	 */
	private void getSpeedPopupWindow(){
		
		if(pp_speed.pw != null){
			m_bPupVisible = false;
			pp_speed.pw.dismiss();
			pp_speed.iv_arrow.setVisibility(View.GONE);
		}else{
			m_bPupVisible = true;
			initSpeedPopupWindow();
		}
	}
	
	/**
	 * Runs on InitThread. A camera counts as found only when init returns SUCCESS and getLen is
	 * nonzero; the address is then cut to that length. Otherwise it returns false and leaves
	 * m_camurl and m_bFoundCam unchanged.
	 */
	private boolean connectivityInfo(){
		boolean bret = false;
		int iret = init();
		if(iret == SUCCESS){
			if(0 != getLen()){
				m_camurl = parseURL(getCamURL(),getLen());
				m_bFoundCam = true;
				bret = true;
			}
		}
		return bret;
	}
	
	/**
	 * Runs on the main thread after init succeeds. Any earlier player is released; the LibVLC
	 * instance is configured with OpenSL ES audio, RV32 chroma and 500 ms network caching,
	 * restarted, and given mHandler for its events. The media list is replaced by the single
	 * camera address and played, and any exception posts MESSAGE_CONNECT_FAILED.
	 */
	private void initVideo() {
		if(m_camurl != null){
			releasePlayer();
			try {
				m_libvlc = LibVLC.getInstance();
				m_libvlc.setSubtitlesEncoding("");
				m_libvlc.setAout(LibVLC.AOUT_OPENSLES);
				m_libvlc.setTimeStretching(true);
				m_libvlc.setChroma("RV32");
				m_libvlc.setVerboseMode(true);
				m_libvlc.setNetworkCaching(500);
				LibVLC.restart(this);
				// Registers mHandler so WiFiCamHandler receives player events such as
				// MediaPlayerEncounteredError.
				EventHandler.getInstance().addHandler(mHandler);
				// A 32-bit surface format, like the RV32 chroma set above. The screen stays on
				// while this surface is shown.
				m_surfaceHolder.setFormat(PixelFormat.RGBX_8888);
				m_surfaceHolder.setKeepScreenOn(true);
				MediaList list = m_libvlc.getMediaList();
				// Clearing first leaves the camera as entry 0, the index played next.
				list.clear();
				list.add(new Media(m_libvlc,LibVLC.PathToURI(m_camurl)),false);
				m_libvlc.playIndex(0);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
			}	
		}
	}
	


	/**
	 * init, getCamURL and getLen are called from InitThread; getValue from InitThread and the main
	 * thread; startListen from ListenThread. setValue, the getParam calls, getFlag, nativePause
	 * and stopNotify are called from the main thread.
	 */
	public native void startNotify();
	public native int startListen();
	public native void 	stopNotify();
	private native int init();
	private native String getCamName();
	private native String getCamURL();
	private native int getLen();
	private native int getValue(int type);
	private native int setValue(int type,int value);
	private native int getParamMax(int type);
	private native int getParamMin(int type);
	private native int getParamDefault(int type);
	private native int getParamisAble(int type);
	private native int getFlag();
	private native void nativePause(int signal);

	/**
	 * Runs startListen and turns its result into UI messages. bisrunning starts as the flag given
	 * to the constructor, is set true when run begins, and is set false when one of the listed
	 * codes comes back; any other return value leaves it true.
	 */
	private class ListenThread extends Thread{
		boolean bisrunning;
		public ListenThread(boolean flag){
			bisrunning = flag;
		}
		
		public boolean isRunning(){
			return bisrunning;
		}
		
		@Override
		public void run(){
			super.run();
			bisrunning = true;
			int i = startListen();
			// Every listed error code is reported to the UI as a connection failure, unless the
			// player has been released meanwhile, which leaves no handler.
			Handler handler = mHandler;
			if(i == ERROR_NOCAM_FOUND){
				if(handler != null) handler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
				bisrunning = false;
			}else if(i == ERROR_NONOTIFYDATA){
				if(handler != null) handler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
				bisrunning = false;
			}else if(i == ERROR_SEND_PACKET_FAILED){
				if(handler != null) handler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
				bisrunning = false;
			}else if(i == ERROR_TIMEOUT){
				if(handler != null) handler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
				bisrunning = false;
			}else if(i == SUCCESS){
				bisrunning = false;
			}
		}
	} 
	
}
