/*
 * Draws one I420 frame with GLES 2.0. buildProgram compiles the shaders and looks up their inputs,
 * reCreateBuffers makes the quad's vertex data, buildTextures loads the three planes, and
 * drawFrame builds the transform from the public fields and draws. Program, textures and buffers
 * are needed in that order; drawFrame returns early until textures and vertex data exist. The
 * program and textures belong to the GL context that was current when they were made. Each
 * instance uses its own three texture units.
 */
package com.ralleto.liveviewer.ds;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2.0 program that draws an I420 frame: three luminance textures (Y, U, V) converted to RGB
 * in the fragment shader (BT.601, video range), on a quad moved by translate, rotation and zoom.
 * Runs on the GL thread of GLFrameRenderer.
 */
class GLProgram {
	/**
	 * Positions are multiplied by uMVPMatrix and texture coordinates are passed through unchanged
	 * to the fragment shader.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n"
			+ "attribute vec4 vPosition;\n"
			+ "attribute vec2 a_texCoord;\n"
			+ "varying vec2 tc;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMVPMatrix * vPosition;\n"
			+ "  tc = a_texCoord;\n"
			+ "}\n";
	/**
	 * Reads each plane's single channel and converts video-range values, Y 16 to 235. For example,
	 * Y at 235/255 with U and V at 0.5 gives y = 1.164 * (0.922 - 0.0625), about 1.0, so white.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform sampler2D tex_y;\n"
			+ "uniform sampler2D tex_u;\n"
			+ "uniform sampler2D tex_v;\n"
			+ "varying vec2 tc;\n"
			+ "void main() {\n"
			+ "  float y = 1.164 * (texture2D(tex_y, tc).r - 0.0625);\n"
			+ "  float u = texture2D(tex_u, tc).r - 0.5;\n"
			+ "  float v = texture2D(tex_v, tc).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
			+ "}\n";

	// A full-view quad as a triangle strip; texture row 0 (the frame's top) at the top.
	private static final float[] SQUARE_VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	private static final float[] COORD_VERTICES = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	public Context context;
	/**
	 * drawFrame reads these on every call. Rotations are in degrees, the unit Matrix.rotateM
	 * takes.
	 */
	public float translateX, translateY, translateZ;
	public float rotationX, rotationY, rotationZ;
	public float defaultRotationX, defaultRotationZ;
	public float mZoomLevel = 1f;

	// The three textures use units 3*position .. 3*position+2.
	private final int textureUnit;
	private int program;
	private int positionHandle, coordHandle, mvpHandle, yHandle, uHandle, vHandle;
	/**
	 * textures is null until the first buildTextures after buildProgram. A size of -1 makes the
	 * first upload a rebuild.
	 */
	private int[] textures;
	private int videoWidth = -1, videoHeight = -1;
	private FloatBuffer vertexBuffer, coordBuffer;
	private final float[] mvpMatrix = new float[16];

	GLProgram(int position) {
		// Position 2, for example, uses units 6, 7 and 8.
		textureUnit = position * 3;
	}

	public void buildProgram() {
		program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
		mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		yHandle = GLES20.glGetUniformLocation(program, "tex_y");
		uHandle = GLES20.glGetUniformLocation(program, "tex_u");
		vHandle = GLES20.glGetUniformLocation(program, "tex_v");
		// A new surface has a new context: the old texture names are gone.
		textures = null;
	}

	public void reCreateBuffers() {
		vertexBuffer = floatBuffer(SQUARE_VERTICES);
		coordBuffer = floatBuffer(COORD_VERTICES);
	}

	/**
	 * Uploads the planes (Y w x h, U and V w/2 x h/2). Returns true when the textures were created
	 * for a new size (the planes are uploaded with them), false when they were only updated.
	 */
	public boolean buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
		// Alignment 1 lets rows of any length upload correctly. Width 350, for example, gives
		// 175-byte chroma rows, which are not a multiple of 4.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// A size change or the first upload creates new textures, because glTexSubImage2D can only
		// overwrite texture storage of the same size.
		boolean rebuild = textures == null || width != videoWidth || height != videoHeight;
		if (rebuild) {
			if (textures != null)
				GLES20.glDeleteTextures(3, textures, 0);
			textures = new int[3];
			GLES20.glGenTextures(3, textures, 0);
			videoWidth = width;
			videoHeight = height;
		}
		loadPlane(0, y, width, height, rebuild);
		// Integer halving means an odd width of 641 gives chroma planes 320 wide.
		loadPlane(1, u, width / 2, height / 2, rebuild);
		loadPlane(2, v, width / 2, height / 2, rebuild);
		return rebuild;
	}

	public void drawFrame() {
		if (textures == null || vertexBuffer == null)
			return;
		GLES20.glUseProgram(program);

		// The calls build translate times rotate times scale, so each vertex is zoomed first, then
		// rotated about Z, Y and X, and translated last.
		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.translateM(mvpMatrix, 0, translateX, translateY, translateZ);
		Matrix.rotateM(mvpMatrix, 0, rotationX, 1f, 0f, 0f);
		Matrix.rotateM(mvpMatrix, 0, rotationY, 0f, 1f, 0f);
		Matrix.rotateM(mvpMatrix, 0, rotationZ, 0f, 0f, 1f);
		Matrix.scaleM(mvpMatrix, 0, mZoomLevel, mZoomLevel, 1f);
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

		vertexBuffer.position(0);
		// Each vertex holds two floats, so the stride is 8 bytes.
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		coordBuffer.position(0);
		GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
		GLES20.glEnableVertexAttribArray(coordHandle);

		int[] samplers = { yHandle, uHandle, vHandle };
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			// Each sampler uniform is set to its unit number, not the GL_TEXTURE constant.
			GLES20.glUniform1i(samplers[i], textureUnit + i);
		}

		// The four strip vertices form two triangles that cover the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(coordHandle);
	}

	private void loadPlane(int i, ByteBuffer data, int width, int height, boolean create) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit + i);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
		// glTexImage2D allocates storage and sets filtering and clamping once; later frames only
		// replace the pixels.
		if (create) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
		} else {
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
		}
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// A direct buffer in native byte order gives GL client memory it can read as floats.
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link is only printed; the program id is returned either way.
		if (status[0] != GLES20.GL_TRUE)
			System.out.println("GLProgram :: link failed: " + GLES20.glGetProgramInfoLog(program));
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A failed compile is only printed, and the shader is still attached by the caller.
		if (status[0] == 0)
			System.out.println("GLProgram :: shader failed: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}
}
