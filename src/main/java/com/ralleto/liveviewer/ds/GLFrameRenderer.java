/*
 * Draws 4:2:0 YUV video frames through a GLProgram on a GLSurfaceView. Callers size the planes
 * with update(w, h), then push each frame with update(y, u, v), which copies the planes and
 * requests a render. onDrawFrame runs on the GL thread and passes the planes to
 * prog.buildTextures, drawing only when that returns false. Both paths lock on this renderer, so
 * plane sizes and contents change together. When a frame is larger than the GPU's maximum texture
 * size, the camera is reconnected once through the RemoteServer at a halved scale.
 */
package com.ralleto.liveviewer.ds;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpScale;
import com.ralleto.util.Toolkit;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {

	private GLSurfaceView mTargetSurface;
	private GLProgram prog = new GLProgram(0);
	private ByteBuffer y;
	private ByteBuffer u;
	private ByteBuffer v;
	/**
	 * A value of -1 means no size has been set yet, and onDrawFrame draws nothing until update(w,
	 * h) sets a positive size.
	 */
	private int mVideoWidth = -1, mVideoHeight = -1;
	RemoteServer server;
	CameraStreamingHandle streamingHandle;
	/**
	 * Set once a scaled reconnect has been attempted, so oversized frames do not trigger a
	 * reconnect on every draw.
	 */
	boolean reScale=false;
	NpDateTime playbackStartTime=null, playbackEndTime=null;
	
	public GLFrameRenderer(GLSurfaceView view, Context context, RemoteServer _server, CameraStreamingHandle _streamingHandle) {
		System.out.println("GLFrameRenderer :: GLFrameRenderer");
		mTargetSurface = view;
		prog.context = context;
		server=_server;
		streamingHandle=_streamingHandle;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		System.out.println("GLFrameRenderer :: onSurfaceCreated");
		if (prog != null)
			prog.buildProgram();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		System.out.println("GLFrameRenderer :: onSurfaceChanged");
		prog.reCreateBuffers();
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (y == null || mVideoWidth == -1 || mVideoHeight == -1 || prog == null)
				return;
			// The puts in update(y, u, v) leave each position at the end of the data, so positions
			// are rewound before the planes are read.
			y.position(0);
			u.position(0);
			v.position(0);
			
			// The limit is queried lazily here because glGetIntegerv needs a current GL context.
			// The value is cached in Toolkit and shared.
			if(Toolkit.maxTextureSize==0)
			{
				int[] maxSize=new int[1];
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
				Toolkit.maxTextureSize=maxSize[0];
			}
			
			// The reconnect runs on the GL thread while holding the lock, and the oversized frame
			// is still passed on to buildTextures.
			if(mVideoWidth > Toolkit.maxTextureSize || mVideoHeight > Toolkit.maxTextureSize)
			{
				if(!reScale)
					connectCameraWithScale();
				
			}
			boolean reBuilded=prog.buildTextures(y, u, v, mVideoWidth, mVideoHeight);
			// When buildTextures returns true, this frame is not drawn.
			if (!reBuilded)
			{
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	      		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	      		prog.drawFrame();
			}
		}
	}

	public void update(int w, int h) {
		if (w > 0 && h > 0) {
			// A repeated size keeps the existing buffers and their content.
			if (w != mVideoWidth || h != mVideoHeight){
				// Planes are sized for 4:2:0 YUV. For example, 640x480 gives 307200 bytes of Y and
				// 76800 bytes each of U and V. The size changes with its planes, under the lock
				// that onDrawFrame holds.
				int yarraySize = w * h;
				int uvarraySize = yarraySize / 4;
				synchronized (this) {
					this.mVideoWidth = w;
					this.mVideoHeight = h;
					y = ByteBuffer.allocate(yarraySize);
					u = ByteBuffer.allocate(uvarraySize);
					v = ByteBuffer.allocate(uvarraySize);
				}
			}
		}
	}

	public void update(byte[] ydata, byte[] udata, byte[] vdata) {
		synchronized (this) {
			// The planes must already be allocated by update(w, h). A frame larger than the planes
			// is dropped, but a render is still requested, which redraws the old content.
			if (ydata != null && udata != null && vdata != null
					&& y.array().length >= ydata.length
					&& u.array().length >= udata.length
					&& v.array().length >= vdata.length) {
				y.clear();
				u.clear();
				v.clear();
				y.put(ydata, 0, ydata.length);
				u.put(udata, 0, udata.length);
				v.put(vdata, 0, vdata.length);
			}
		}
		mTargetSurface.requestRender();
	}

	/**
	 * Returns -1 until a size is set.
	 */
	public float getWidth(){
		return this.mVideoWidth;
	}
	public float getHeight(){
		return this.mVideoHeight;
	}

	/**
	 * Out-of-range x or y values are ignored, keeping the previous value, and the limits depend on
	 * orientation. For example, x = 1.0 is accepted in portrait but rejected in landscape. Both y
	 * and z are negated when stored.
	 */
	public void setTranslation(Float x,Float y, Float z) {
		if (Toolkit.isPortrait) {
			if (x != null && x > -1.2 && x < 1.2)
				prog.translateX = x;
			if (y != null && y > -0.5 && y < 0.5)
				prog.translateY = -y;
			if (z != null)
				prog.translateZ = -z;
		} else {
			if (x != null && x > -0.5 && x < 0.5)
				prog.translateX = x;
			if (y != null && y > -1.0f && y < 1.0)
				prog.translateY = -y;
			if (z != null)
				prog.translateZ = -z;
		}
	}

	/**
	 * The x and z values are offsets from the program's default rotation, while y is absolute.
	 */
	public void setRotation(Float x, Float y, Float z) {
		if (x != null)
			prog.rotationX = prog.defaultRotationX + x;

		if (y != null)
			prog.rotationY = y;

		if (z != null)
			prog.rotationZ = prog.defaultRotationZ + z;
	}
	
	public void setScale(float scale)
	{
		prog.mZoomLevel=scale;
	}
	
	public void connectCameraWithScale()
	{
		NpScale scale = new NpScale();
	
		scale.height=mVideoHeight;
		scale.width=mVideoWidth;
		
		// Halve the requested size until it fits within the maximum texture size
		int divide=2;
		// Each divide is taken from the original size. For 8000x4000 with a limit of 4096, the
		// first pass gives 4000x2000, which fits. With a limit of 2048, the next pass gives
		// 2000x1000.
		while(scale.height>Toolkit.maxTextureSize || scale.width>Toolkit.maxTextureSize)
		{
			scale.height=mVideoHeight/divide;		
			scale.width=mVideoWidth/divide;
			divide=divide*2;
		}
			
		reScale=true;
		if(Toolkit.isPlaybackLogin)
		{
			int connectCameraResult=-1;
			
			if(server.getServerType()==RemoteServer.CRYSTAL_SERVER)
			{
				server.disconnectPlaybackCamera(streamingHandle.getCameraNpIDExt());
				connectCameraResult=server.connectPlaybackCamera(streamingHandle.getCameraNpIDExt(), scale);

				// The recorded range is reopened after reconnecting only when setPlaybackTime has
				// supplied both times.
				if(connectCameraResult==0 && playbackStartTime!=null && playbackEndTime!=null)
				{
					Toolkit.playbackgetTheFirstImage=false;
					System.out.println("===========>>Toolkit.playbackgetTheFirstImage="+Toolkit.playbackgetTheFirstImage);
					int openRecordResult=server.getPlaybackPlayer().openRecord(playbackStartTime, playbackEndTime);
					System.out.println("===========>>openRecord test="+openRecordResult);
				}

				// A failed connect clears the flag, so the next oversized frame retries.
				if(connectCameraResult!=0)
					reScale=false;
			}
			else
			{
				server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
				connectCameraResult=server.connectPlaybackCamera(streamingHandle.getCameraNpID(), scale);

				if(connectCameraResult==0 && playbackStartTime!=null && playbackEndTime!=null)
				{
					System.out.println("===========>>Toolkit.playbackgetTheFirstImage="+Toolkit.playbackgetTheFirstImage);
					server.getPlaybackPlayer().openRecord(playbackStartTime, playbackEndTime);
				}

				if(connectCameraResult!=0)
					reScale=false;
			}
			
		}
		else
		{
			// For live view, the connect result is not checked, so reScale stays true.
			if(server.getServerType()==RemoteServer.CRYSTAL_SERVER)
			{
				server.disconnectCamera(streamingHandle.getCameraNpIDExt());
				server.connectCamera(streamingHandle, scale);
			}
			else
			{
				server.disconnectCamera(streamingHandle.getCameraNpID());
				server.connectCamera(streamingHandle, scale);
			}
			
		}
	}
	
	/**
	 * Replaces the server and handle used by later scaled reconnects.
	 */
	public void setStreamingInfo(RemoteServer _server, CameraStreamingHandle _streamingHandle)
	{
		server=_server;
		streamingHandle=_streamingHandle;
	}

	public void setPlaybackTime(NpDateTime dt1, NpDateTime dt2)
	{
		playbackStartTime=dt1;
		playbackEndTime=dt2;
	}
	
}
