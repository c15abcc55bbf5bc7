package com.lenovo.spacedeskmodule;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

class SAUtilGLShader {
    // Texture coordinates for each display orientation
     public static final float[] UV_LANDSCAPE = { 0.0f,0.0f,   0.0f,1.0f,   1.0f,1.0f,   1.0f,0.0f };
     /**
      * Each array is four (u,v) pairs, one per quad corner. Every variant is the landscape list
      * shifted by one more corner, which turns the image a quarter turn per step.
      */
     public static final float[] UV_PORTRAIT  = { 0.0f,1.0f,   1.0f,1.0f,   1.0f,0.0f,   0.0f,0.0f };

     public static final float[] UV_LANDSCAPE_REVERSE = { 1.0f,1.0f,   1.0f,0.0f,   0.0f,0.0f,   0.0f,1.0f };
     public static final float[] UV_PORTRAIT_REVERSE  = { 1.0f,0.0f,   0.0f,0.0f,   0.0f,1.0f,   1.0f,1.0f };


     // OpenGL program info.
     private static int   programId;
    /**
     * Filled by MakeProgram. The GL returns -1 for a name it cannot find.
     */
    public static  int   positionHandle;
    public static  int   texCoordLoc;

    // Vertex shader: passes position and texture coordinate through.
    private static final String vsImage =
            "attribute vec2 position;" +
            "attribute vec2 texCoord;" +
            "varying vec2 pass_texCoord;" +
            "void main() {" +
            "  gl_Position = vec4(position,0.0,1.0);" +
            "  pass_texCoord = texCoord;" +
            "}";

    // Fragment shader: samples the texture.
    private static final String fsImage =
            "precision mediump float;" +
            "varying vec2 pass_texCoord;" +
            "uniform sampler2D s_texture;" +

            "void main() {" +
            "  gl_FragColor = texture2D( s_texture, pass_texCoord);" +
            "}";


    /** Builds, links and activates the program and looks up its attribute locations. */
    public static void MakeProgram() {
        int           vs;
        int           fs;
        vs = _loadShader(GLES20.GL_VERTEX_SHADER, vsImage);
        fs = _loadShader(GLES20.GL_FRAGMENT_SHADER, fsImage);

        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vs);
        GLES20.glAttachShader(programId, fs);
        GLES20.glLinkProgram(programId);

        // Attribute locations exist only after linking, so these lookups must follow
        // glLinkProgram.
        positionHandle = GLES20.glGetAttribLocation(programId, "position");
        texCoordLoc    = GLES20.glGetAttribLocation(programId, "texCoord");

        // The program stays current for all later draw calls on this context.
        GLES20.glUseProgram(programId);
    }





    /* Compiles a shader of the given type and returns its id; on failure logs and deletes it. */
    private static int _loadShader(int type, String source){
        int shader = GLES20.glCreateShader(type);

        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] info = new int[1];
        // A status of 0 means compilation failed. The info log then holds the reason.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, IntBuffer.wrap(info));
        if (info[0] == 0){
            Log.e("SA_RENDERING", GLES20.glGetShaderInfoLog(shader), null);
            GLES20.glDeleteShader(shader);
        }

        return shader;
    }


}
