/*
 * Holds the state of one camera stream and receives the native callbacks for it. Helper threads
 * read and write its status code, connect flag, and current and last-connected stream profiles to
 * drive connecting and reconnecting. In single view or playback, image frames are split into Y, U
 * and V planes and sent to a static GL renderer that every instance shares. In multi view they are
 * packed into int pixels and passed to each packet listener in a reused event. Sound packets go to
 * an audio player that is created and released as audioEnable changes, and error codes become
 * status changes or listener notices.
 */
package com.ralleto.liveviewer.ds;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;

import com.ralleto.liveviewer.AudioPlayer;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.StreamingHandle;
import com.ralleto.util.Toolkit;

import java.nio.ByteBuffer;
import java.util.Vector;

import lombok.SneakyThrows;

public class CameraStreamingHandle implements StreamingHandle{

    //. 1 : Disconnecting,
    //. 2 : Disconnected, 
    //. 3 : Connected,
    //. 4 : Connecting,
    //. 5:  Fail
    public static final int CameraDisconnecting = 1;
    public static final int CameraDisconnected = 2;
    public static final int CameraConnected = 3;
    public static final int CameraConnecting = 4;
    public static final int CameraConnectFail = 5;
    public static final int CameraPlaybackNoData = 6;		//playback login , session no data
    public static final int CameraSessionLost = 7;		//live view mode , session lost
    public static final int CameraFatalError = 8;		//playback login , fatal error
    public static final int CameraConnectTimeout = 9;		//connect fail , timeout
    
    /**
     * Error codes passed to onErrorArrival as mode. The base is 1000, so connect success is 1001,
     * connect error 1002, and so on up to fatal error at 1007.
     */
    public static final int Np_ERROR_CODE_BASE	  = 1000;	
    public static final int Np_ERROR_CONNECT_SUCCESS        = 1001;				   
    public static final int Np_ERROR_CONNECT_ERROR          = (Np_ERROR_CODE_BASE + 2);
    public static final int Np_ERROR_DISCONNECT_SUCCESS     = (Np_ERROR_CODE_BASE + 3);
    public static final int Np_ERROR_SESSION_NODATA         = (Np_ERROR_CODE_BASE + 4);
    public static final int Np_ERROR_SESSION_LOST           = (Np_ERROR_CODE_BASE + 5);
    public static final int Np_ERROR_EOF                    = (Np_ERROR_CODE_BASE + 6);
    public static final int Np_ERROR_FATAL_ERROR            = (Np_ERROR_CODE_BASE + 7);    
    
    //===camera stream profile===
    public static final int StreamProfile_Min = 1;
    public static final int StreamProfile_Low = 2;
    public static final int StreamProfile_Normal = 3;			
    public static final int StreamProfile_Original = 4;
    
    public final static int MultiViewScaleWidth	= 240;
    public final static int MultiViewScaleHeight	= 180;        
    
    protected String model;
    protected String name;
    protected int cameraStatus; 
    protected int cameraStatusText;
    
    NpDevice cameraNpDevice;
    protected int cameraID;
    
    /**
     * Whether a session is treated as open. It is kept apart from cameraStatus so that a
     * disconnect request only acts on an open session.
     */
    private boolean connect;
    //. zero-base index
    private int cameraIndex;
    
    /**
     * preCameraStreamProfile is the profile used at the last successful connect; the helpers
     * reconnect when the two differ.
     */
    private NpDefine.NpStreamProfile cameraStreamProfile;
    private NpDefine.NpStreamProfile preCameraStreamProfile;
    
    private int[] bufRV=null;
    private int[] bufGV=null;
    private int[] bufGU=null;
    private int[] bufBU=null;
    
    private NpID cameraNpID;
    private NpIDExt cameraNpIDExt;
    
    public Vector                 packetListener;
    public Vector                 cameraListener;
    /**
     * Static, so all instances draw through one renderer and one surface view.
     */
    public static GLFrameRenderer glFrameRenderer = null;
    public static GLSurfaceView   gLSurfaceView;
    public static DPTZPreviewView preview;
    
    private PacketEvent event = null;
    
    private MediaExtractor extractor;  
    /**
     * Decoder state is static and shared; Init_Codec must run before Start_Codec.
     */
    static MediaCodec mCodecc;  
    static MediaFormat mFormat;  
    static  MediaCodec.BufferInfo mInfo;  
    static ByteBuffer[] inputBuffers;  
    static ByteBuffer[] outputBuffers;
    
    /**
     * Counts of ints: 5242880 is 5 × 1024 × 1024, and 43200 is 240 × 180, the multi-view scale
     * size.
     */
    final int bigBufSize = 5242880;
    final int smallBufSize = 43200;
    /**
     * Static, so the playback pause image of every instance uses one buffer.
     */
    private static int[] shareDecodeBuf = null;
    private int[] decodeBuf = null;
    
    private AudioPlayer alPlayer = null;
    private boolean audioEnable = false;
    int audioTotalSize = 0;
    double  firstImageTime    = 0;
    double  frameCount        = 0;
    public  double  frameRate        = 0;
    public  boolean openRecordSuccess = false;
    public  boolean gLSurfaceViewInStopState = false;
    
    private byte[] bufY = null;
    private byte[] bufU = null;
    private byte[] bufV = null;
    
    int memoryPrintCount = 0;
    
	public void onErrorArrival(int mode)
	{
		// In playback, a fatal error, a no-data error or a connect error becomes a status, and
		// connect success sets openRecordSuccess. In live view only a lost session is acted on, by
		// telling each camera listener, and the status itself is left unchanged.
		if (Toolkit.isPlaybackLogin) {
			if (mode == Np_ERROR_FATAL_ERROR)
				changeStatus(CameraFatalError, mode);
			else if (mode == Np_ERROR_SESSION_NODATA || mode == Np_ERROR_CONNECT_ERROR)
				changeStatus(CameraPlaybackNoData, mode);
			else if (mode == Np_ERROR_CONNECT_SUCCESS) {
				openRecordSuccess = true;
			}
		} else {	
			if (mode == Np_ERROR_SESSION_LOST) {					
				CameraListener ccf;						
				int size = cameraListener.size();
				for(int a = 0; a < size; a++){
					ccf = (CameraListener) cameraListener.elementAt(a);
					ccf.CameraConnectFail(this, CameraSessionLost);
				}	
			} 
		}
	}

  	/**
  	 * SneakyThrows lets the IOException from creating the decoder escape unchecked. The decoder is
  	 * set up for 320 × 240 H.264 with planar YUV 4:2:0 color and renders to Toolkit.surface.
  	 */
  	@SneakyThrows
  	protected void Init_Codec() {
  		mCodecc = MediaCodec.createDecoderByType("video/avc");  
  		mFormat = MediaFormat.createVideoFormat("video/avc", 320, 240);  //320*240  
  		mInfo = new MediaCodec.BufferInfo();  
  		mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);  
  	
  		mCodecc.configure(mFormat, Toolkit.surface, null, 0);  
  	}
   
  	protected void Start_Codec() {
  		mCodecc.start();
  		// The buffer arrays are fetched only after start, as MediaCodec requires.
  		inputBuffers = mCodecc.getInputBuffers();  
  		outputBuffers = mCodecc.getOutputBuffers();  
  	
  	}
  	
	//. native write receiver
	public void onImageArrival(byte[] buf, int len, int width, int height)  {
		// in single view, frames are only handled while the camera is connected
		if (cameraStatus != CameraConnected && Toolkit.isSingleView && !Toolkit.isPlaybackLogin) 
			return;
		
		// Multi-view frames use a 43200-int buffer unless setDecodeBuf supplied one.
		if (decodeBuf == null)
		  decodeBuf = new int[smallBufSize];
		
		// One event object is reused for every frame, so listeners see its fields overwritten by
		// the next frame.
		if (event == null)
			event = new PacketEvent(null, 1, null);
		
      	event.width = width;
      	event.height = height;
      	
      	if (Toolkit.isSingleView || Toolkit.isPlaybackLogin) {   
    	    if (gLSurfaceViewInStopState) {		
    	      gLSurfaceView.onResume();
    	      gLSurfaceViewInStopState = false;
    	    }
    	    
          	if (firstImageTime == 0) {
          	  firstImageTime = System.currentTimeMillis();
            }	
          
          	// The frame rate is averaged over a window that restarts every 30 s; 150 frames in
          	// 10000 ms gives 150 × 1000 / 10000 = 15 fps.
          	if (System.currentTimeMillis() > 
          			firstImageTime + 30 * 1000) {
          		firstImageTime = 0;
          		frameCount     = 0;
          		frameRate      = 0;
          	}
    	  
          	frameCount ++;

          	// The zero checks skip the rate on the frame right after a reset and avoid dividing by
          	// zero within the first millisecond.
          	if (firstImageTime != 0 && (System.currentTimeMillis() - firstImageTime) != 0) 
    	      frameRate = (frameCount * 1000.0)/(System.currentTimeMillis()- firstImageTime);
          	
          	// The input holds planar YUV 4:2:0 of width × height × 3/2 bytes. For 320 × 240, Y is
          	// 76800 bytes at offset 0, U is 19200 bytes at 76800, and V is 19200 bytes at 96000
          	// (76800 × 5/4). New plane arrays are allocated for every frame.
          	bufY = new byte[event.width * event.height];
    		bufU = new byte[event.width * event.height * 1 / 4];
    		bufV = new byte[event.width * event.height * 1 / 4];
    		
    		System.arraycopy(buf, 0,  bufY, 0, event.width*event.height);
    		System.arraycopy(buf, event.width * event.height, bufU,0, event.width*event.height * 1/4);
    		System.arraycopy(buf, event.width * event.height * 5/4, bufV, 0, event.width*event.height * 1/4);
    		
    		if (glFrameRenderer != null) {
              glFrameRenderer.update(width, height);
    		  glFrameRenderer.update(bufY, bufU, bufV);
    		}
      	} else{
			firstImageTime        = 0;  
			frameCount            = 0;  
			frameRate             = 0;  
			memoryPrintCount      = 0;
      	
          	// Multi view resets the single-view rate counters and converts the frame into
          	// decodeBuf for the listeners.
          	YV12ToRGB(buf, width, height, decodeBuf, false);  	
          
          	event.decodeBuf = decodeBuf;
	      	
          	CameraPacketListener rpl;
      		int size = packetListener.size();
      		for (int a = 0; a < size; a++) {
      			// The size is checked again on each step because a listener may be removed while
      			// this loop runs; null entries are skipped.
      			if (this.packetListener.size() > a 
      					&& this.packetListener.elementAt(a) != null) {
      				rpl = (CameraPacketListener) this.packetListener.elementAt(a);
      				rpl.PacketReceive(this, event);
      			}
      		}
      	}
      	
      	
      	if (Toolkit.isPlaybackLogin) {
      		Toolkit.playbackgetTheFirstImage = true;
      	}
	}
	
	public void onSoundArrival(byte[] buf, int len, int bits, int channel, int samplerate)
	{
      	// The player is created on the first packet after audio is enabled, using that packet's
      	// format, and released on the first packet after audio is disabled. Later format changes
      	// do not recreate it.
      	if (alPlayer == null && audioEnable) {
  			alPlayer = new AudioPlayer(bits, channel, samplerate);
  			alPlayer.init();
  		} else if (!audioEnable && alPlayer != null) {
  			alPlayer.release();
  			alPlayer = null;  			
  		}
      	if (alPlayer != null) {
  		  	alPlayer.playAudioTrack(buf, 0, len);
      	}
	}
	  
    //. constructor
    public CameraStreamingHandle(int index, String name) {  
      // A new handle starts disconnected with MINIMUM as both current and previous profile, so no
      // reconnect happens until the profile is changed.
      this.name                   = name;
      this.cameraIndex            = index;
      this.cameraStatus           = CameraDisconnected;
      this.connect                = false;
      this.cameraStreamProfile    = NpDefine.NpStreamProfile.MINIMUM;
      this.preCameraStreamProfile = cameraStreamProfile;
      this.cameraStatusText       = 4;
      this.cameraNpID             = new NpID();
      this.cameraNpIDExt = new NpIDExt();
      
  		bufRV  =    new int[256] ;
  		bufGV  =    new int[256];
  		bufGU  =    new int[256];
  		bufBU  =    new int[256];
  		
  		//. init buffer
  		for (int v = 0; v < 256; v++) {
  			// Chroma offsets for each byte value, truncated toward zero: v = 255 gives 178 for
  			// bufRV, and v = 0 gives -179.
  			bufRV[v] = (int) (1.403 * (v - 128));
  			bufGV[v] = (int) (-0.714 * (v - 128));
  			bufGU[v] = (int) (-0.344 * (v - 128));
  			bufBU[v] = (int) (1.773 * (v - 128));
  		}		
		
      packetListener = new Vector();
      cameraListener = new Vector();
    }

    //. camera listener
    public final boolean addCameraListener(CameraListener object) {
    	// A null listener is refused only when the list already has entries; an empty list accepts
    	// it.
    	if (object == null && this.cameraListener.size() > 0) {
    		return false; 
    	} else {
      		cameraListener.addElement(object);
      		return true;    		
    	}
    }

    public final boolean removeCameraListener(CameraListener object) {
      return cameraListener.removeElement(object);
    } 
     
    //. packet listener
    public final boolean addPacketListener(CameraPacketListener object) {
    	if (object == null && this.packetListener.size() > 0) {
    		return false; 
    	} else {
      		packetListener.addElement(object);
      		return true;    		
    	}
    }
    
    public final boolean removePacketListener(CameraPacketListener object) {
      boolean result = packetListener.removeElement(object);
      System.out.println("===>>>removePacketListener size="+packetListener.size());
      return result;
    }
    
    //. clear all packet listener
    public final void clearPacketListener() {
      packetListener.removeAllElements();
    }    
    
    public final void clearCameraListener() {
    	cameraListener.removeAllElements();
    }     

    //. get camera device
    public final NpDevice getCameraNpDevice() {
      return cameraNpDevice;
    }   

    //. set/get camera context
    public final void setCameraName(String name) {
      this.name = name;
    }   
    
    public final void setCameraIndex(int index) {
      this.cameraIndex = index;
    }
    
    public final int getCameraIndex() {
      return cameraIndex;
    }   
    
    //. set decode buf
    public void setDecodeBuf(int[] buf) {
    	decodeBuf = buf;
    }

	//open play back image
	public void getPlaybackPauseImage() {
		// Sends the shared big buffer to each packet listener. Nothing is written into it here, so
		// listeners get whatever it last held.
		if (shareDecodeBuf == null)
		  shareDecodeBuf = new int[bigBufSize];
		
		if (event == null)
          event = new PacketEvent(null, 1, null);
		
      	event.decodeBuf = shareDecodeBuf;

      	CameraPacketListener rpl;
    	int size = packetListener.size();
    	for (int a = 0; a < size; a++){
    		rpl = (CameraPacketListener) packetListener.elementAt(a);
            rpl.PacketReceive(this, event);   			
    	}
	}

	/**
	 * Reads the input as 3 bytes per pixel in blue, green, red order and writes one int per pixel.
	 * It stops after width × height pixels, at the end of the input, or when the output is full.
	 */
	public void YV12ToRGB(byte[] yv12, int width, int height, int[] outrgb, boolean flip) { 	

		int pixels = 0;

		for (int i = 0; i < width * height * 3; i += 3) {
			outrgb[pixels] = ByteToInt(yv12[i + 2],yv12[i + 1], yv12[i]);
			pixels++;

			if (i + 3 >= yv12.length || pixels >= outrgb.length)
				break;
		}
	} 
	
	/**
	 * Packs into 0xFFRRGGBB, and the & 0xFF masks stop negative bytes from sign-extending. For r =
	 * 0x12, g = 0x34, b = 0x56 the steps give 0xFF12, then 0xFF1234, then 0xFF123456.
	 */
	public int ByteToInt(byte rByte, byte gByte, byte bByte) {
		int rColor = 0xFF00 | (rByte & 0xFF);
		int gColor = (rColor << 8) | (gByte & 0xFF);
		return (gColor << 8) | (bByte & 0xFF);
	} 
    
    //. camera status
    public int getCameraStatus() {
      return cameraStatus;
    }      

    public void setCameraStatus(int status) {
      cameraStatus = status;
    }   
    
    public boolean getConnectStatus() {
      return connect;
    }    

    public void setConnectStatus(boolean _connect) {
      connect = _connect;
    }    

    //. camera profile
    public NpDefine.NpStreamProfile getCameraStreamProfile() {
      return cameraStreamProfile;
    }      

    public void setCameraStreamProfile(NpDefine.NpStreamProfile status) {
      cameraStreamProfile = status;
    }   
    
    public NpDefine.NpStreamProfile getPreCameraStreamProfile() {
      return preCameraStreamProfile;
    }      

    public void setPreCameraStreamProfile(NpDefine.NpStreamProfile status) {
      preCameraStreamProfile = status;
    }       
    
    //. get camera name
    public String getName() {
      return name;
    }
    
    public void setCameraNpID(NpID npID) {
    	this.cameraNpID = npID;
    }
    
    public NpID getCameraNpID() {
    	return this.cameraNpID;
    }
    
    public void setCameraNpIDExt(NpIDExt npID) {
    	this.cameraNpIDExt = npID;
    }
    
    public NpIDExt getCameraNpIDExt() {
    	return this.cameraNpIDExt;
    }

    public PacketEvent getCameraPacketEvent() {
    	return this.event;
    }    
    
    public void setCameraAudioEnable(boolean enable) {
    	this.audioEnable = enable;
    } 
    
    public boolean getCameraAudioEnable() {
    	return this.audioEnable;
    }     
    
    /**
     * Disconnected and connect-fail clear the connect flag and Connected sets it; every other
     * status leaves the flag as it was.
     */
    public void changeStatus(int status, int mode) {
		cameraStatus = status;        
        
        switch(cameraStatus)
        {
            case CameraDisconnected:
            case CameraConnectFail:
                connect = false;
                break;
            case CameraConnected:
                connect = true;
                break;
	    	case CameraPlaybackNoData:
	    		break;
        }		
	}
}
