/*
 * Runs the device camera as a live preview surface that feeds raw NV21 frames to a Streamer. It
 * also handles switching between front and back cameras, the torch, tap-to-focus and still photos.
 * The surface callbacks drive the lifecycle: creation and change open the camera if needed, then
 * call setPreviewCallback, which picks a preview size (setPreviewVideoSize) and then a frame-rate
 * range, focus and white balance (prepareCameraParaments) before the preview starts; destruction
 * stops recording and releases the camera. The camera handle, camera position and busy flags are
 * static, so all instances share one camera. The flags is_releasing_camera, is_changing_camera and
 * is_taking_photo are checked before touch focus, switching, torch and capture so these don't
 * overlap.
 */
package com.dalvavel.streamer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback 
{	
	private static final String TAG = "CameraPreview";	
	
	/**
	 * One camera handle shared by all instances; the constructor opens it only while it is null,
	 * and each release path sets it back to null.
	 */
	private static Camera mCamera = null;	
	/**
	 * Bounds of the chosen preview fps range, in the camera API's frames per second times 1000;
	 * prepareCameraParaments overwrites them with the range it picks.
	 */
	private static int max_frameRate_OS = 30000;
	private static int min_frameRate_OS = 0;
	/**
	 * Size the callback buffers were last allocated for; setPreviewCallback compares against it to
	 * decide whether to reallocate.
	 */
	private static int WIDTH_latest_Preview = 0;
	private static int HEIGHT_latest_Preview = 0;
	private static int Preview_size_changed = 0;
	/**
	 * Read from the sysfs cpuinfo_max_freq file; when it is 0, cpu_encoding_cost falls back to 1.
	 */
	private static int CPU_max_freq = 1;
	/**
	 * Set to 1 at the start of every teardown or setup and back to 0 only after startPreview;
	 * touch focus runs only while it is 0.
	 */
	private static volatile int is_releasing_camera = 1;	
	private static volatile int is_changing_camera = 0;	
	/**
	 * 1 opens the back camera and 0 the front one.
	 */
	private static volatile int cameraPosition = 1;    		
	/**
	 * Time of the last accepted switch, used to ignore switches that come within 2 s of it.
	 */
	private static long cameraSwitchTimeMillis = 0;
	private static volatile int is_taking_photo = 0;
	static volatile boolean flash_on = false;
	/**
	 * Static frame receiver, so each constructor call replaces it for every instance.
	 */
	private static Streamer mStreamer;		    		
	private Context mContext;		
	private SurfaceHolder mHolder = null;
	private Camera.Parameters mParameters;	
	/**
	 * Set by prepareCameraParaments and compared with auto by the focus calls.
	 */
	private static String focusMode;
	/**
	 * Four preview frame buffers that the camera reuses through addCallbackBuffer.
	 */
	private byte[][] video_buffer;
	/**
	 * 0 means no buffers, 1 means allocated but not queued, and 2 means queued to the camera;
	 * every release drops 2 back to 1 so the same arrays are queued again on the next camera.
	 */
	private volatile int buffer_alloced = 0;
	    	
    /**
     * Opens the camera only if no instance has done so yet, so mParameters and CPU_max_freq are
     * read here only on that first open; registering the holder callback hands the rest of the
     * setup to surfaceCreated.
     */
    public CameraPreview(Context context,Streamer streamer) 
    {
        super(context);               
        
        if( mCamera == null )
        {
    		mCamera=getCameraInstance(CameraPreview.get_cameraPosition() == 0 ? (Camera.CameraInfo.CAMERA_FACING_FRONT) : (Camera.CameraInfo.CAMERA_FACING_BACK));
    		if( mCamera != null )
            {
    			mParameters = mCamera.getParameters();
            }            				
    		CPU_max_freq=getMaxCpuFreq();  
        }	
   		mStreamer=streamer;
   		mContext = context;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }            
    
    @SuppressWarnings("unused")
	private boolean isSupported(List<String> supported, String value) 
    {
    	// Null-checked because the camera returns null lists for feature sets it does not support.
    	return supported != null && supported.contains(value);
    } 
    
	/**
	 * Prefers continuous-video. On the listed models that lack continuous-video but offer
	 * continuous-picture, it still asks for continuous-video; otherwise it uses auto. It returns
	 * an empty string when none applies, and the caller then skips setting a mode.
	 */
	private String getAutoFocusMode()
	{ 
		String autofocus = "";
		if( mParameters != null )
        {		        		
	        List<String> autofocus_supported_modes = mParameters.getSupportedFocusModes();
	        if( isSupported(autofocus_supported_modes, "continuous-video")) //auto-focus mode with focus distance unchanged
	        	autofocus = "continuous-video";
	        else if( (Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3"))  
	        	   && isSupported(autofocus_supported_modes, "continuous-picture")) 
	        	autofocus = "continuous-video";	            		
	        else if( isSupported(autofocus_supported_modes, "auto") )
	        	autofocus = "auto";			        		
        }
		return autofocus;
	}
    
	/**
	 * Chooses the preview fps range and a target frame rate, then focus, white balance and
	 * stabilization, writing all of them into mParameters; the caller must apply them with
	 * setParameters.
	 */
	private void prepareCameraParaments() 
	{ 	
		int max_fps,min_fps;
		int SDKVer;
	    long ramFreeSize;
	    long cpu_encoding_cost;
	    long tmp_fps;
	    long need_cpu;
	    int cpuCoreNum;
		
		if( mParameters != null )
        {
			List<int[]> supported_fps_ranges = mParameters.getSupportedPreviewFpsRange();
			// With video scaling on, the load estimate uses 9/16 of the preview width and height,
			// so 1280x720 counts as 720x405.
			int v_width = ((!Streamer.get_video_scale()==true)? (Streamer.getPrievewVideoWide()):((Streamer.getPrievewVideoWide()*9)/16));
			int v_height = ((!Streamer.get_video_scale()==true)? (Streamer.getPrievewVideoHeight()):((Streamer.getPrievewVideoHeight()*9)/16));
						
			// The requested rate in fps times 1000, clamped to 2000..15000: a maximum of 30 gives
			// 15000, 10 gives 10000 and 1 gives 2000.
			int fps_limit = ( Streamer.maxFrameRate(-1) * 1000 <= 15000? ((Streamer.maxFrameRate(-1) * 1000 < 2000)?  2000:(Streamer.maxFrameRate(-1) * 1000)) : 15000 );	
			int range_size_resort_LOWER = 0;
			int range_size_resort_UPPER = 0;
			//======frames per second range======step1
			if(supported_fps_ranges != null) 
	     	{ 
				int id_equal= -1,id_range= -1,fpsMax,id_fpsMax= -1;
				int range_size_resort_SUM = 0;
				// Seeds the range from the first entry, with its bounds in ascending order.
				if( supported_fps_ranges.get(0)[0] < supported_fps_ranges.get(0)[1] )
				{
					range_size_resort_LOWER = supported_fps_ranges.get(0)[0]; 
				}
				else
				{
					range_size_resort_LOWER = supported_fps_ranges.get(0)[1]; 
				}
	     		if( supported_fps_ranges.get(0)[0] > supported_fps_ranges.get(0)[1] )
	     		{
	     			range_size_resort_UPPER = supported_fps_ranges.get(0)[0]; 
	     		}
	     		else
	     		{
	     			range_size_resort_UPPER = supported_fps_ranges.get(0)[1];
	     		}
	     		fpsMax = 0;
	     		// One pass records three candidates. id_fpsMax is the range with the highest
	     		// bound, where ties go to a later non-fixed range when there is more than one.
	     		// id_equal is a fixed range exactly at fps_limit. id_range is a range that set a
	     		// new largest lower+upper sum while its upper bound exceeded fps_limit.
	     		for( int i_ranges=0; i_ranges< supported_fps_ranges.size(); i_ranges++ )
	     		{  
	     			if( supported_fps_ranges.get(i_ranges).length >= 2 )//Must be 2 elements in array
	     			{  
	     				int tmp = (supported_fps_ranges.get(i_ranges)[1] > supported_fps_ranges.get(i_ranges)[0])? (supported_fps_ranges.get(i_ranges)[1]):(supported_fps_ranges.get(i_ranges)[0]);
	     				if(fpsMax < tmp || (fpsMax <= tmp && supported_fps_ranges.get(i_ranges)[1] != supported_fps_ranges.get(i_ranges)[0] && supported_fps_ranges.size() > 1 ))
	     				{
	     				    fpsMax = tmp;
	     				    id_fpsMax = i_ranges;
	     				}
	     				if( fps_limit == supported_fps_ranges.get(i_ranges)[0] && fps_limit == supported_fps_ranges.get(i_ranges)[1] )
	     				{
	     					id_equal = i_ranges;
	     					range_size_resort_LOWER = supported_fps_ranges.get(i_ranges)[0];
	     					range_size_resort_UPPER = supported_fps_ranges.get(i_ranges)[1];
	     				}
	     				if((supported_fps_ranges.get(i_ranges)[0] + supported_fps_ranges.get(i_ranges)[1]) > range_size_resort_SUM )
	     				{
	     				    range_size_resort_SUM = (supported_fps_ranges.get(i_ranges)[0] + supported_fps_ranges.get(i_ranges)[1]);
	     				   
	     				    range_size_resort_LOWER = (supported_fps_ranges.get(i_ranges)[0] < supported_fps_ranges.get(i_ranges)[1])?supported_fps_ranges.get(i_ranges)[0]:supported_fps_ranges.get(i_ranges)[1];	     				    	
	     				    range_size_resort_UPPER = (supported_fps_ranges.get(i_ranges)[1] > supported_fps_ranges.get(i_ranges)[0])?supported_fps_ranges.get(i_ranges)[1]:supported_fps_ranges.get(i_ranges)[0];  
	     				    if( fps_limit < range_size_resort_UPPER )
	     				    {
	     				    	id_range = i_ranges;	
	     				    }
	     				}  	     				
	     			}
	    	    }
	     		// The exact fixed match wins, then id_range, then the highest bound. With ranges
	     		// [15000,15000] and [7000,30000], an fps_limit of 15000 picks [15000,15000]; with
	     		// 10000 there is no exact match, and [7000,30000] wins as id_range.
	     		if( id_equal != -1 )
	     		{
	     			range_size_resort_LOWER = supported_fps_ranges.get(id_equal)[0];
	     			range_size_resort_UPPER = supported_fps_ranges.get(id_equal)[1];
	     		}
	     		else if(id_range != -1)
	     		{
	     			range_size_resort_LOWER = supported_fps_ranges.get(id_range)[0];
	     			range_size_resort_UPPER = supported_fps_ranges.get(id_range)[1];
	     		}
	     		else if( id_fpsMax != -1)
	     		{
	     			range_size_resort_LOWER = supported_fps_ranges.get(id_fpsMax)[0];
	     			range_size_resort_UPPER = supported_fps_ranges.get(id_fpsMax)[1];
	     		}
	     		else if( min_frameRate_OS >= max_frameRate_OS/2 )
	     		{
	     			fps_limit = (range_size_resort_UPPER+range_size_resort_LOWER)/2; 
	     		}
	     		else
	     		{
	     			fps_limit = range_size_resort_UPPER*3/4;
	     		}
	     		// The chosen range becomes max_fps and min_fps below.
	     		max_frameRate_OS = range_size_resort_UPPER;
	     		min_frameRate_OS = range_size_resort_LOWER;   
	     	}  
			max_fps = max_frameRate_OS;
            min_fps = min_frameRate_OS;
            SDKVer = Streamer.getSDKVersionNumber();
		    ramFreeSize = Streamer.getAvailMemory( mContext );
		    cpuCoreNum = Streamer.getNumCores();
		    // floating-point division, so small core counts don't truncate to zero
		    cpu_encoding_cost = (CPU_max_freq < 1 || cpuCoreNum < 1)? 1 : (long) (307200L*cpuCoreNum/1200000.0*CPU_max_freq);
		    tmp_fps = fps_limit;		      
		    	    // For a narrow range (width within 5000) whose midpoint is below fps_limit,
		    	    // the target drops to the midpoint: [7000,10000] with fps_limit 15000 gives
		    	    // 8500. The next branch handles wider ranges that start below the limit and
		    	    // takes either the midpoint or min plus a third of max.
		    	    if( min_fps+5000 >= max_fps )
					{
						if( max_fps+min_fps < fps_limit*2)
						{
							tmp_fps = (max_fps+min_fps)/2;	       					
						}
					}
					else if( min_fps < fps_limit && tmp_fps >= max_fps/2 && ((tmp_fps >= max_fps/2 && max_fps+min_fps <= 2*tmp_fps) || (max_fps/3+min_fps < fps_limit)) )
					{
						if( max_fps+min_fps < fps_limit*2)
						{
							tmp_fps = (max_fps+min_fps)/2;	       					
						}
						else if( max_fps/3+min_fps < fps_limit && min_fps>2000 && max_fps > min_fps+5 )
						{
							tmp_fps = max_fps/3+min_fps;
		    	    		}     
					}    					  
			    // With enough free memory for the SDK level, the target is capped so that
			    // v_width*v_height*fps stays within 4000*cpu_encoding_cost. For example, 4 cores
			    // at 1200000 give a cost of 1228800 and a budget of 4915200000; 640x480 at 15000
			    // (4608000000) passes unchanged, while 1280x720 at 15000 drops to 5333.
			    if( ((SDKVer > 16) && ramFreeSize > 300*1024*1024) || ((SDKVer == 16) && ramFreeSize > 400*1024*1024) || ((cpuCoreNum >= 4) && (SDKVer >= 16) && ramFreeSize > 100*1024*1024))
				{
					if( (v_width * tmp_fps *v_height) > (4000*cpu_encoding_cost) )
						tmp_fps = (long) (4000*cpu_encoding_cost* tmp_fps / (v_width * tmp_fps *v_height));
					fps_limit = (int) tmp_fps;
				}
				else
				{    		
					// With less memory, the budget grows with SDK level (SDKVer/16), or a fixed
					// base of 10000, 5000 or 4000 is used as memory and SDK level fall.
					need_cpu = (v_width * tmp_fps *v_height);
					if( ramFreeSize > 50*1024*1024 && (SDKVer > 15) )
					{
						if( (v_width * tmp_fps *v_height) > (4000*cpu_encoding_cost*SDKVer/16) )
							tmp_fps = (long) (4000*cpu_encoding_cost*SDKVer/16* tmp_fps / (need_cpu));
					}     				
					else if( (SDKVer >= 15) && ramFreeSize >= 30*1024*1024 )
					{
						tmp_fps = 10000;	     					  	
						if( (v_width * tmp_fps *v_height) > (4000*cpu_encoding_cost*SDKVer/16) )
							tmp_fps = (long) (4000*cpu_encoding_cost*SDKVer/16* tmp_fps / (v_width * tmp_fps *v_height));
					}
					else if( (SDKVer >= 12) && ramFreeSize >= 30*1024*1024 )
					{
						tmp_fps = 5000;
					}
					else
					{
						tmp_fps = 4000;
					}   
				    fps_limit = (int) tmp_fps;
				}
			// Converted back to whole frames per second with truncation, so 5333 becomes 5.
			Streamer.targetFrameRate(fps_limit/1000);
			// Both bounds stay 0 only when the camera reported no ranges, and then no range is
			// set.
			if( range_size_resort_LOWER > 0 && range_size_resort_UPPER > 0)
			{
				mParameters.setPreviewFpsRange(range_size_resort_LOWER, range_size_resort_UPPER);
			}
			//======frames per second range======step2()
			//==== focus mode ==== step1
			focusMode = getAutoFocusMode( );	    
			if( focusMode.length()>1 )	    	
			   mParameters.setFocusMode(focusMode);	
			//==== focus mode ==== step1()
			    				        			    
			//======white balance===step1
			List<String> white_balance_supported_modes = mParameters.getSupportedWhiteBalance();
			if( isSupported(white_balance_supported_modes, Camera.Parameters.WHITE_BALANCE_AUTO) ) 
				mParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			//======white balance===step1()
			        	
			if( "true".equals(mParameters.get("video-stabilization-supported")) )
				mParameters.set("video-stabilization", "true");
        }			
	}
	   	
	/**
	 * The order matters. setPreviewVideoSize applies the size to the camera first; the parameters
	 * are then reread so prepareCameraParaments works on them, and both are applied before the
	 * buffers are sized from the final preview size and format.
	 */
	protected void setPreviewCallback() 					
	{	      	
		Camera.Size size;
		int buffSize = 0;
		setPreviewVideoSize( );	     
		mParameters = mCamera.getParameters();
		prepareCameraParaments( );
		mCamera.setParameters(mParameters);
		size = mParameters.getPreviewSize();
	     if(size != null) 
     	{  	    	   
     	    PixelFormat pf = new PixelFormat();  	    	   
     		PixelFormat.getPixelFormatInfo(mParameters.getPreviewFormat(), pf);  	    		  	    	   
     		// NV21 uses 12 bits per pixel, so 640x480 needs 460800 bytes per buffer.
     		buffSize=size.width*size.height*pf.bitsPerPixel/8;	    		   
     		try
     	    {	    	
     	    	// New arrays are made only when the size changed or state is 0; with a matching
     	    	// size and state 1, the existing arrays are reused.
     	    	if( WIDTH_latest_Preview != size.width || HEIGHT_latest_Preview != size.height || buffer_alloced == 0)
	    	    {
		    	    video_buffer = new byte[4][buffSize];	    	    	
	    	    	buffer_alloced = 1;
	    	    }
     	    	// Queuing happens only from state 1, so buffers that are already queued (state 2)
     	    	// are not added twice.
     	    	if( buffer_alloced == 1 && video_buffer.length ==4 )
	    	    {         							     							
     	    		mCamera.addCallbackBuffer(video_buffer[0]);
     	    		mCamera.addCallbackBuffer(video_buffer[1]);    							
     	    		mCamera.addCallbackBuffer(video_buffer[2]);
     	    		mCamera.addCallbackBuffer(video_buffer[3]);     							
	    	    	buffer_alloced = 2;
	    	    }	    	
     	    	// If allocation runs out of memory, the error is dropped and this call installs no
     	    	// callback; the size is still recorded below.
     	    	mCamera.setPreviewCallbackWithBuffer(mStreamer);	    	    	
        	} catch(OutOfMemoryError e) {
			}	    	
	     	WIDTH_latest_Preview = size.width;	
	     	HEIGHT_latest_Preview = size.height;		     
		}
		else 
		{
			// Without a preview size, the callback runs without preallocated buffers.
			mCamera.setPreviewCallback(mStreamer);
		}
	} 
	
	/**
	 * Resets buffer_alloced to 0 so fresh buffers are allocated for the new surface. The preview
	 * starts only when the holder has a surface and a camera could be opened; an IOException from
	 * setPreviewDisplay leaves is_releasing_camera at 1.
	 */
	public void surfaceCreated(SurfaceHolder holder) 
	{
		try 
		{ 
			is_releasing_camera = 1; 
			buffer_alloced = 0;	 	
			
			if( (mHolder != null) && (mHolder.getSurface()!=null) ) 
			{		
		    	if( mCamera == null )
		        {
		    		mCamera=getCameraInstance(CameraPreview.get_cameraPosition() == 0 ? (Camera.CameraInfo.CAMERA_FACING_FRONT) : (Camera.CameraInfo.CAMERA_FACING_BACK));
		        }
		        if( mCamera != null ) 
				{	  		    	
			    	mParameters = mCamera.getParameters(); 	
			    	// The display turns 90 degrees whenever the streamer rotates video at all, and
			    	// the same angle is set for captured pictures.
			    	mCamera.setDisplayOrientation(Streamer.videoRotateAngle(-1)!=0?90:0);
			    	mParameters.setRotation( (Streamer.videoRotateAngle(-1)==0?0:90) );	    	     
			    	mCamera.setPreviewDisplay(holder);		    	
			    	setPreviewCallback();		    	
					mCamera.startPreview();		   
					is_releasing_camera = 0;	
	        	}//if(mCamera != null) 
			}//end of (mHolder != null) && ...			
	   } catch (IOException e) { 
	   }
	}
		
	/**
	 * Stops recording before the camera goes. The preview is stopped and the callback cleared
	 * before release, and any Exception is swallowed.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		try 	
		{  
			is_releasing_camera = 1;
			mStreamer.stopRecord();
			if( mCamera != null )
			{
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				buffer_alloced= (buffer_alloced >= 1)? 1:0;		
				mCamera.release(); 
				mCamera = null;							
			}
		} catch (Exception e) {
		}			
	}
	
	/**
	 * Stops and restarts the preview against the current holder so that new surface dimensions
	 * take effect. Errors in each half are swallowed separately, so a failed stop still lets the
	 * restart run.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		if( (mHolder != null) && (mHolder.getSurface()!=null) )
		{	
			try 	
			{ 		
				is_releasing_camera = 1;
				if( mCamera != null )
				{
					mCamera.stopPreview();
				}
			} catch (Exception e) {
			}				
			
			try 
			{
				if( mCamera != null )
				{
					mCamera.setDisplayOrientation(Streamer.videoRotateAngle(-1)!=0?90:0);
					mParameters.setRotation( (Streamer.videoRotateAngle(-1)==0?0:90) );
					mCamera.setPreviewDisplay(mHolder);				    	
					setPreviewCallback();			
					mCamera.startPreview();	 
					is_releasing_camera = 0;	 	
				}	    				
			} catch (Exception e) {			
			}	    		 
		}			
	}
		
	/**
	 * Passes 0 or 1 straight to Camera.open as the camera id, and any other value returns the
	 * current handle; a failed open yields null.
	 */
	public static Camera getCameraInstance(int camera_facing)
	{           	                  
	    Camera c =null; 		
	    if( camera_facing == 0 || camera_facing == 1)	    	
			try 
			{
			    	c = Camera.open(camera_facing); 
			}
		    catch (Exception e)
		    { 
		    }	        
	    else
	    	c = mCamera;
	    return c; 
	}
	
	/**
	 * Same teardown as surfaceDestroyed, but exceptions propagate to the caller.
	 */
	public void releaseCamera()
	{	 			
        is_releasing_camera = 1;	
    	mStreamer.stopRecord();
	      if( mCamera != null )
			{
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				buffer_alloced= (buffer_alloced >= 1)? 1:0;		
				mCamera.release(); 
				mCamera = null;							
			}
	}
	
	public static int get_cameraPosition()
	{
		return cameraPosition;
	}	
	
	/**
	 * Switches between front and back cameras at most once per 2 seconds, and never during a
	 * capture or another switch. It scans the camera infos for the opposite facing, flips
	 * cameraPosition first, and then calls resetCamera, which opens the camera by that position.
	 */
	public void changeOrientation()
	{  
		if( (is_changing_camera == 0) && (is_taking_photo == 0) )
		{
			long tempTime = System.currentTimeMillis();
			long two_second = 2000; //2 second
			
			// The first switch, made while the stored time is still 0, is never blocked.
			if( cameraSwitchTimeMillis != 0 && cameraSwitchTimeMillis + two_second > tempTime ) //do not switch camera within 2s
				return; 
			
			cameraSwitchTimeMillis = tempTime;	
			is_changing_camera = 1; 
			
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();	
			int numberOfCameras = Camera.getNumberOfCameras();
			
			if( numberOfCameras > 1 ) 
			{	     
		    	for(int i = 0; i < numberOfCameras; i++) 
		    	{
			        Camera.getCameraInfo(i, cameraInfo);
			        if( cameraPosition == 1 ) 
			        {		        	
			           if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
			           {
			        	   cameraPosition = 0;
			        	   resetCamera(i);   
			        	   break;
			           }
			        }
			        else  
			        {
			           if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) 
			           {
			        	   cameraPosition = 1;
			        	   resetCamera(i);  
			        	   break;
			           }
			        } //if
			    }//for
		    	is_changing_camera = 0;
		    	return; 		    
			}
			// With one camera or none, the position is set to 1, which opens camera 0, the only one.
			cameraPosition = 1; 
			is_changing_camera = 0; 
		}//is_changing_camera 
	}
	
	/**
	 * Releases the current camera, opens the one for cameraPosition and redoes the display setup.
	 * When video is rotated, the rotation becomes 270 for the front camera or 90 for the back one,
	 * and the streamer gets the new input parameters before the preview restarts.
	 */
	public void resetCamera(int cameraID)
	{  
		is_releasing_camera = 1;	
		if( mCamera != null )
		{	         
		        mCamera.stopPreview();
		        mCamera.setPreviewCallback(null);
		        buffer_alloced= (buffer_alloced >= 1)? 1:0;
		        mCamera.release(); 
		        mCamera = null; 
		}
			      
        mCamera=getCameraInstance(CameraPreview.get_cameraPosition() == 0 ? (Camera.CameraInfo.CAMERA_FACING_FRONT) : (Camera.CameraInfo.CAMERA_FACING_BACK));
        try
        { 
        	if( mCamera != null )
        	{
        		mCamera.setDisplayOrientation(Streamer.videoRotateAngle(-1)!=0?90:0);
        		mParameters.setRotation( (Streamer.videoRotateAngle(-1)==0?0:90) );
        		mCamera.setPreviewDisplay(mHolder);				    	
				setPreviewCallback();
        	}
        }catch(IOException e){
            e.printStackTrace();
        }       
        
        if( Streamer.videoRotateAngle(-1)!=0 )
        {  
        	int afford_rotation = (cameraPosition == 0 ? (270) : (90));        	
			Streamer.videoRotateAngle(afford_rotation); 
			mStreamer.inputVideoParams("NV21",Streamer.getPrievewVideoWide(),Streamer.getPrievewVideoHeight(),Streamer.targetFrameRate(-1),Streamer.videoRotateAngle(-1));	        				
        }   
               
        if( mCamera != null )
    	{  
        	mCamera.startPreview();	
			is_releasing_camera = 0; 
    		if( ! focusMode.equalsIgnoreCase("auto") )
    			mCamera.cancelAutoFocus();
    	}
	} 
		
	/**
	 * Picks and applies a preview size in NV21. While the streamer is idle, the requested size
	 * comes from the bitrate. If the camera lacks that exact size, it chooses a supported size no
	 * larger in width+height, favouring aspect ratios from 4:3 to 16:9, with fixed fallbacks after
	 * that.
	 */
	private void setPreviewVideoSize( )
	{ 
        int suport_videoFromat = 0;
		
		Camera.Parameters localParameters = mCamera.getParameters();
		List<Integer> Supported_Previews_Format = localParameters.getSupportedPreviewFormats();
		for(int k = 0; k < Supported_Previews_Format.size(); k++)          
		{	
			if( WIDTH_latest_Preview == 0) ;
		}
		localParameters.setPreviewFormat(ImageFormat.NV21);
 	    // The presets apply only while the streamer reports stopped and not started. Scaled: under
 	    // 150000 gives 720x480, otherwise 1280x720. Unscaled: under 200000 gives 480x320 (and
 	    // under 120000 also caps the maximum frame rate at 10), under 600000 gives 720x480,
 	    // otherwise 1280x720.
 	    if( mStreamer.isStoped() && (!mStreamer.isStarted()) )
 	    {
 	    	if( Streamer.get_video_scale() )
 	    	{
 	    	 	if(Streamer.videoBitRate(-1)<150000)
 				{   
 	    	 		Streamer.setPrievewVideoSize(720,480);
 				}
                else
                { 
                	Streamer.setPrievewVideoSize(1280,720);  
				}	        		
 	    	} 
 	    	else 
 	    	{
 	    		if(Streamer.videoBitRate(-1)<200000)
 				{
 					Streamer.setPrievewVideoSize(480,320);
 					if( Streamer.videoBitRate(-1)<120000 )
 					{
 					   Streamer.maxFrameRate( (Streamer.maxFrameRate(-1)>10?10:Streamer.maxFrameRate(-1)) );
 					}
 				}     
 	    		else if(Streamer.videoBitRate(-1)<600000)
                {       			 
 	    			Streamer.setPrievewVideoSize(720,480); 
 	    		}
                else
                { 
                	Streamer.setPrievewVideoSize(1280,720);  
				} 
 	    	}
        }//end if(Streamer.isStoped()) 
        	
    	// suport_videoFromat is 1 for an exact match. In the search below, 1 or 2 means a size was
    	// picked, and 2 means its aspect lies between 4:3 and 16:9.
    	List<Camera.Size> localSupportedPreviewSizes = localParameters.getSupportedPreviewSizes();
		for(int i = 0; i < localSupportedPreviewSizes.size(); i++)          
		{		
		    if( Streamer.getPrievewVideoWide() == localSupportedPreviewSizes.get(i).width && 
		    	Streamer.getPrievewVideoHeight() == localSupportedPreviewSizes.get(i).height )
		    	suport_videoFromat = 1;
		}				
		if( suport_videoFromat == 0 )		
		{
			int surport_640x480 = 0;
			int surport_320x240 = 0;
		    int defined_size = Streamer.getPrievewVideoWide() + Streamer.getPrievewVideoHeight();    		    
		    // Each pick updates the streamer size, so later entries are compared with the current
		    // pick, while defined_size keeps the original request as the ceiling. For example, a
		    // 1280x720 request (sum 2000) with 640x480 then 960x720 listed picks 640x480 first,
		    // then 960x720, both in state 2.
		    for(int i = 0; i < localSupportedPreviewSizes.size(); i++)          
		    { 
		    	int w=localSupportedPreviewSizes.get(i).width,h=localSupportedPreviewSizes.get(i).height;
		    	int w_defined=Streamer.getPrievewVideoWide(),h_defined=Streamer.getPrievewVideoHeight();
		    	int size_support = w + h;   
		    	if( suport_videoFromat != 0 && size_support >= w_defined+h_defined && defined_size>=size_support && (w*3 >= h*4) && w*9 <= h*16  ) 
		    	{
		    		suport_videoFromat = 2;
		    		Streamer.setPrievewVideoSize(localSupportedPreviewSizes.get(i).width,localSupportedPreviewSizes.get(i).height);
		    	}  
		    	else if((( suport_videoFromat==1 && size_support > w_defined+h_defined ) || ( suport_videoFromat==2 && size_support*0.9 > w_defined+h_defined ) ) 
		    			&& defined_size>=size_support && (w*4 >= h*5) && w*9 <= h*16 ) 
		    	{
		    		suport_videoFromat = ((w*3 >= h*4) && w*9 <= h*16)? (2): (1);
		    		Streamer.setPrievewVideoSize(localSupportedPreviewSizes.get(i).width,localSupportedPreviewSizes.get(i).height);
		    	}  
		    	else if( suport_videoFromat==0 && defined_size>=size_support )
		    	{
		    		suport_videoFromat = ((w*3 >= h*4) && w*9 <= h*16)? (2): (1);
		    		Streamer.setPrievewVideoSize(localSupportedPreviewSizes.get(i).width,localSupportedPreviewSizes.get(i).height);
		    	}	 //not include 21:9
		    	if( 640 == localSupportedPreviewSizes.get(i).width &&
				    	480 == localSupportedPreviewSizes.get(i).height )
		    		surport_640x480 = 1;
	    		else if( 320 == localSupportedPreviewSizes.get(i).width &&
	    				240 == localSupportedPreviewSizes.get(i).height )
	    			surport_320x240 = 1;
		    }//for
		    // If nothing fit under the ceiling, it tries 640x480 and 320x240, and finally the
		    // first listed size.
		    if( suport_videoFromat != 0)	
		    {		    		
		    	localParameters.setPreviewSize(Streamer.getPrievewVideoWide(),Streamer.getPrievewVideoHeight());	    		
	    	}    		
	    	else if( surport_640x480 != 0 && defined_size >= 640*480 )
	    	{	    			
	    	    	Streamer.setPrievewVideoSize(640,480);		    			
	    		    localParameters.setPreviewSize(Streamer.getPrievewVideoWide(),Streamer.getPrievewVideoHeight());
	    	}
	    	else if( surport_320x240 != 0 )
	    	{
		    	Streamer.setPrievewVideoSize(320,240);		    			
		    	localParameters.setPreviewSize(Streamer.getPrievewVideoWide(),Streamer.getPrievewVideoHeight());
	    	}
	    	else if( localSupportedPreviewSizes.size() > 0 )
	    	{
		    	Streamer.setPrievewVideoSize(localSupportedPreviewSizes.get(0).width,localSupportedPreviewSizes.get(0).height);
		    	localParameters.setPreviewSize(Streamer.getPrievewVideoWide(),Streamer.getPrievewVideoHeight());
	    	}	    	
		}   
		else
		{
			localParameters.setPreviewSize(Streamer.getPrievewVideoWide(),Streamer.getPrievewVideoHeight());
		}
		
		// Flags whether the chosen size differs from the size the buffers were last made for.
		if( WIDTH_latest_Preview == Streamer.getPrievewVideoWide() && HEIGHT_latest_Preview == Streamer.getPrievewVideoHeight() )
			Preview_size_changed = 0;
		else Preview_size_changed = 1;
	
        // Fixed picture size and JPEG quality used by takePhoto.
        localParameters.setPictureSize(640, 480); 
        localParameters.setJpegQuality(40);
        
        mCamera.setParameters(localParameters);
   		Streamer.getSDKVersionNumber(); 	               		
	}	
	
	/**
	 * Maps an ImageFormat constant to a name, and returns "UNKNOWN" for any other value.
	 */
	@SuppressWarnings("unused")
	private static String getImageFormatString(int format) 
	{
		switch (format) 
        {
         	case ImageFormat.RGB_565:
         		return "RGB_565";   
         	case ImageFormat.YUY2:
         		return "YUY2";
         	case ImageFormat.NV16:
                return "NV16";
         	case ImageFormat.NV21:
         		return "NV21";
            case ImageFormat.JPEG: 
          	return "JPEG";  
         	case ImageFormat.YV12: 
          	return "YV12";  
         	default:
             	return "UNKNOWN";
        }
	}
	
	/**
	 * Toggles the torch and is ignored during a switch, during a capture or with no camera.
	 * flash_on flips even when the needed mode is missing, as long as the camera lists any flash
	 * modes.
	 */
	public void cameraFlashSwitch( )
	{		
		if( (is_changing_camera == 0) && (is_taking_photo == 0) && (mCamera != null) )
		{	
			List<String> flash_modes = mParameters.getSupportedFlashModes();
		    if( flash_modes != null )
		    {
		        if( !flash_on )
		        {
		        	if( isSupported(flash_modes, Camera.Parameters.FLASH_MODE_TORCH) )
		        	{
		        		mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		        		mCamera.setParameters(mParameters);
		        		if( mParameters.getFlashMode().compareTo(Camera.Parameters.FLASH_MODE_TORCH) != 0 ) ;
		        	}
		        	flash_on = true;
		        }
		        else
		        {
		    		if( isSupported(flash_modes, Camera.Parameters.FLASH_MODE_OFF) )
		    		{
		    			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		        		mCamera.setParameters(mParameters);
		    		}
					flash_on = false;
		        }//else
		    }
		}	
	}
					
	/**
	 * The busy flag blocks switching, the torch and touch focus until the JPEG callback clears it;
	 * the shutter and raw callbacks are passed as null.
	 */
	public void takePhoto()
	{
		if( (is_taking_photo == 0) && (is_changing_camera == 0) )
		{
			is_taking_photo = 1;
			mCamera.takePicture(null, null, myJpegCallback); 
		}		
	}
	
	private Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback()
	{
	      public void onShutter()
	      {
	      }
	};
	
	private Bitmap mBitmap=null;
	/**
	 * Reinstalls buffers and restarts the preview before decoding. The picture is rotated to match
	 * the video: 0 when unrotated, 270 for the front camera and 90 for the back one.
	 */
	private Camera.PictureCallback myJpegCallback = new  Camera.PictureCallback() 
	{  
			public void onPictureTaken(byte[] data, Camera camera) 
		    {
				if( mCamera != null )
				{
					setPreviewCallback();
					mCamera.startPreview();
					is_releasing_camera = 0;
				}
     	    	mBitmap = null;
     	    	if( data != null ) 
        		{
     	    		mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);		     	  
        		}
                Matrix matrix = new Matrix();
                
                if( Streamer.videoRotateAngle(-1) == 0 )
                {
                	matrix.postRotate(0);
	            }
	            else
	            {
	            	if( CameraPreview.get_cameraPosition() == 0 )//if front side
	            	{
	            		matrix.postRotate(270);
	    	     	}
	            	else 
	            	{
	            		matrix.postRotate(90);
	    	     	}
	            }
                // A missing or undecodable image leaves mBitmap null, and nothing is saved.
                Bitmap rotaBitmap = mBitmap == null ? null : Bitmap.createBitmap(mBitmap, 0, 0,mBitmap.getWidth(),mBitmap.getHeight(), matrix, false);
     	    	if(rotaBitmap!=null){
     	    		saveJpeg(rotaBitmap);
     	    	}
     	    	// Cleared even when nothing was saved, so a failed capture doesn't block later
     	    	// ones.
     	    	is_taking_photo=0;
    	    }
    };
    
    /**
     * Saves under DCIM/streamer with a name made from the local time to the second; a second photo
     * taken within the same second gets the same name and replaces the first.
     */
    private void saveJpeg(Bitmap bm)
    {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/streamer/";
        File f = new File(path);	        	        	
        if( ! f.exists() )
        	f.mkdir();  	
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    Date curDate = new Date(System.currentTimeMillis()) ; 
	    String datatake = dateFormat.format(curDate);
	    String jpegName = path + datatake +".jpg"; 	        
        try {
	      FileOutputStream fout = new FileOutputStream(jpegName);
          BufferedOutputStream bos = new BufferedOutputStream(fout);
          bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);               
          bos.flush();
          bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Reads cpu0's maximum frequency from sysfs, and returns 0 when the file is missing or cannot
	 * be read.
	 */
	private static int getMaxCpuFreq()
    {
        int result = 0;
        FileReader fr = null;
        BufferedReader br = null;
        final String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        try {
            fr = new FileReader(kCpuInfoMaxFreqFilePath);
            br = new BufferedReader(fr);
            String text = br.readLine();
            result = Integer.parseInt(text.trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
	/**
	 * Triggers one focus pass with no callback; for any mode other than auto, it is cancelled
	 * right away.
	 */
	public void clickFocus() 
	{
		if( mCamera != null )
		{
			mCamera.autoFocus(null);
			if( ! focusMode.equalsIgnoreCase("auto") )
			    mCamera.cancelAutoFocus();
		}		
	}
		
	/**
	 * A touch-down starts a focus pass only while no switch, capture or release is under way.
	 * Returning true consumes every event, so the view keeps receiving the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) 	    
	{
	    if( event.getAction() == MotionEvent.ACTION_DOWN )
	    {
	    	if( (mCamera != null) && (is_changing_camera == 0) && (is_taking_photo == 0) && (is_releasing_camera == 0) )
	    	{
	    		mCamera.autoFocus(null);
	    		if( ! focusMode.equalsIgnoreCase("auto") )
				    mCamera.cancelAutoFocus();
	    	}
	    }
	    return true;
	}

}
