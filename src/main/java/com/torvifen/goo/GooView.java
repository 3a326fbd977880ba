/*
 * Turns touch, key and accelerometer input into calls on a GooRenderer, and runs a background
 * effect thread that steps and redraws the mesh. onTouchEvent picks a branch by mode, sends
 * normalized coordinates to the renderer under effectLock and raises refresh flags. The effect
 * thread wakes every 20 ms and acts on those flags: it steps physics, smooths accelerometer
 * readings, grows waves, animates rubber releases and advances a scaled import, then applies the
 * effect and posts a redraw. setPreferences loads clamped tuning values, onResume and onPause
 * start and stop the thread, and setRenderer must run first because most methods dereference
 * renderer.
 */
package com.torvifen.goo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * onAccelerationChanged only stores the raw reading and raises needRefreshPhysics; the effect
 * thread smooths the reading before passing it on.
 */
public class GooView extends GLSurfaceView implements AccelerometerListener {

	/**
	 * Codes for the empty messages sent to the import refresh handler: one on each progress
	 * update, the other once the imported bitmap has been delivered.
	 */
	public static final int REFRESH_PROGRES = 0;
	public static final int STOP_PROGRES = 1;
	
	/**
	 * Null until setRenderer runs; touch, key, preference and thread code call it without a null
	 * check.
	 */
	public GooRenderer renderer = null;

	/**
	 * Last touch point as a fraction of view width and height, with y growing downward; the
	 * renderer is given 1 - y.
	 */
	private float x = 0;
	private float y = 0;
	/**
	 * The previous move point in Displacement and Freeze modes; in Play and Rubber modes it stays
	 * at the press point, so moves send offsets from there.
	 */
	private float oldMouseX = 0;
	private float oldMouseY = 0;
	/**
	 * Chooses the onTouchEvent branch, and in Play it also makes physics steps use argument 0.
	 */
	protected GooMode mode = GooMode.Freeze;
	/**
	 * Cleared by onPause and set by onResume; the thread checks it after each sleep.
	 */
	private Boolean effectThreadRunning = true;
	/**
	 * Set by the thread on exit and cleared on each loop pass; dropBitmap waits for it.
	 */
	private Boolean effectThreadStopped = false;
	/**
	 * Only cleared, never set again, so physicsStartEffect runs on the first pass of the first
	 * thread and not after later resumes.
	 */
	private Boolean needReset = true;
	// The Boolean and Float flags of this view are reassigned, so blocks on them would each lock a
	// different object. Touch, import and effect-thread blocks all lock this one instead.
	private final Object effectLock = new Object();
	
	/**
	 * True from a successful startScreenshot until the effect thread finishes the import; while
	 * set, onTouchEvent ignores all input.
	 */
	private Boolean isImporting = false;
	/**
	 * Holds a fraction, not a percentage: startScreenshot sets 0, the steps set the renderer's
	 * value and the last step sets 0.99.
	 */
	private Float importPercents = 0f;
	private Handler mImportRefreshHandler;
	private GooBitmapImportListner gooBitmapImportListner = null;
	
	/**
	 * In Freeze mode, switches drags from vertex moves to attractor 0 and makes physics steps use
	 * argument 0.
	 */
	protected boolean forcePlay = false;
	/**
	 * While set, physics steps are skipped and Play releases send no wave.
	 */
	protected boolean isPaused = false;
	protected boolean multitouchEnabled = false;
	
	/**
	 * Each setting has a DEF, MIN and MAX constant; setPreferences parses the stored string and
	 * clamps it into MIN..MAX, using DEF when the key is absent.
	 */
	final int DEF_WIDTH = 20;
	final int MIN_WIDTH = 10;
	final int MAX_WIDTH = 40;
	final int DEF_HEIGHT = 20;
	final int MIN_HEIGHT = 10;
	final int MAX_HEIGHT = 40;

	/**
	 * Grid size passed to renderer.setDimensions, kept within 10..40.
	 */
	int WIDTH = DEF_WIDTH;
	int HEIGHT = DEF_HEIGHT;

	/**
	 * Guarded by its own monitor rather than effectLock; the effect thread rebuilds the renderer's
	 * waves from it on every tick.
	 */
	ArrayList<WaveEffect> waveList = new ArrayList<WaveEffect>();
	final int DEF_WAVE_MAX_COUNT = 15;
	final int MIN_WAVE_MAX_COUNT = 1;
	final int MAX_WAVE_MAX_COUNT = 50;
	final int DEF_WAVE_SUB_WAVE_COUNT = 3;
	final int MIN_WAVE_SUB_WAVE_COUNT = 1;
	final int MAX_WAVE_SUB_WAVE_COUNT = 5;
	final float DEF_WAVE_MAX_RADIUS = 0.5f;
	final float MIN_WAVE_MAX_RADIUS = 0.1f;
	final float MAX_WAVE_MAX_RADIUS = 1.6f;
	final float DEF_WAVE_SPEED = 0.02f;
	final float MIN_WAVE_SPEED = 0.005f;
	final float MAX_WAVE_SPEED = 0.1f;
	final float DEF_WAVE_POWER = 0.3f;
	final float MIN_WAVE_POWER = 0.1f;
	final float MAX_WAVE_POWER = 0.5f;
	final float DEF_WAVE_FORM = 0.8f;
	final float MIN_WAVE_FORM = 0.5f;
	final float MAX_WAVE_FORM = 0.9f;

	/**
	 * Live wave settings that the effect thread reads on each tick.
	 */
	int WAVE_MAX_COUNT = DEF_WAVE_MAX_COUNT;
	int WAVE_SUB_WAVE_COUNT = DEF_WAVE_SUB_WAVE_COUNT;
	float WAVE_MAX_RADIUS = DEF_WAVE_MAX_RADIUS;
	float WAVE_SPEED = DEF_WAVE_SPEED;
	float WAVE_POWER = DEF_WAVE_POWER;
	float WAVE_FORM = DEF_WAVE_FORM;

	/**
	 * Raised by Displacement and Freeze drags; the thread turns it into a redraw and clears it.
	 */
	Boolean needRefreshDisplacement = false;
	final float DEF_DISP_RADIUS = 0.15f;
	final float MIN_DISP_RADIUS = 0.05f;
	final float MAX_DISP_RADIUS = 0.3f;
	final float DEF_DISP_LIMIT = 0.02f;
	final float MIN_DISP_LIMIT = 0.005f;
	final float MAX_DISP_LIMIT = 0.05f;

	float DISP_RADIUS = DEF_DISP_RADIUS;
	float DISP_LIMIT = DEF_DISP_LIMIT;

	/**
	 * Raised by rubber touches and by the release animation; the thread turns it into a redraw and
	 * clears it.
	 */
	Boolean needRefreshRubber = false;
	/**
	 * Each tick adds RUBBER_SPEED to the release animation's Time, and the animation ends once
	 * Time reaches RUBBER_MAX_TIME; at the defaults it grows by 0.15 per tick toward 3.6.
	 */
	final float DEF_RUBBER_MAX_TIME = 3.6f;
	final float MIN_RUBBER_MAX_TIME = 1.0f;
	final float MAX_RUBBER_MAX_TIME = 8.0f;
	final float DEF_RUBBER_SPEED = 0.15f;
	final float MIN_RUBBER_SPEED = 0.05f;
	final float MAX_RUBBER_SPEED = 0.3f;
	final float DEF_RUBBER_EFFECT_TRESHOLD = 0.7f;
	final float MIN_RUBBER_EFFECT_TRESHOLD = 0.05f;
	final float MAX_RUBBER_EFFECT_TRESHOLD = 0.95f;
	final float DEF_RUBBER_WAVE_FORCE = 0.07f;
	final float MIN_RUBBER_WAVE_FORCE = 0.0f;
	final float MAX_RUBBER_WAVE_FORCE = 1.0f;	
	final int DEF_RUBBER_WAVE_BACK_STEPS = 5;
	final int MIN_RUBBER_WAVE_BACK_STEPS = 1;
	final int MAX_RUBBER_WAVE_BACK_STEPS = 30;	
	final int DEF_RUBBER_WAVE_STEPS = 5;
	final int MIN_RUBBER_WAVE_STEPS = 1;
	final int MAX_RUBBER_WAVE_STEPS = 30;	
	final float DEF_WAVE_DETRUCTION_FORCE = 0.2f;
	final float MIN_WAVE_DETRUCTION_FORCE = 0.0f;
	final float MAX_WAVE_DETRUCTION_FORCE = 1.0f;
	final float DEF_WAVE_DETRUCTION_RADIUS = 0.3f;
	final float MIN_WAVE_DETRUCTION_RADIUS = 0.0f;
	final float MAX_WAVE_DETRUCTION_RADIUS = 1.0f;
	/**
	 * Factor applied to the smoothed tilt before it reaches the renderer: with 0.5, a smoothed
	 * reading of 3.0 is sent as 1.5.
	 */
	final float DEF_ACCELEROMETER_SENSIVITY = 0.5f;
	final float MIN_ACCELEROMETER_SENSIVITY = 0.0f;
	final float MAX_ACCELEROMETER_SENSIVITY = 1.0f;

	float RUBBER_MAX_TIME = DEF_RUBBER_MAX_TIME;
	float RUBBER_SPEED = DEF_RUBBER_SPEED;
	float RUBBER_EFFECT_TRESHOLD = DEF_RUBBER_EFFECT_TRESHOLD;
	float RUBBER_WAVE_FORCE = DEF_RUBBER_WAVE_FORCE;
	int RUBBER_WAVE_STEPS = DEF_RUBBER_WAVE_STEPS;
	int RUBBER_WAVE_BACK_STEPS = DEF_RUBBER_WAVE_BACK_STEPS;
	float WAVE_DETRUCTION_FORCE = DEF_WAVE_DETRUCTION_FORCE;
	float WAVE_DETRUCTION_RADIUS = DEF_WAVE_DETRUCTION_RADIUS;
	float ACCELEROMETER_SENSIVITY = DEF_ACCELEROMETER_SENSIVITY;
	
	/**
	 * Cap on how far the smoothed tilt moves per tick, for each axis.
	 */
	final float DEF_MAX_ACCELEROMETER_SPEED_X = 0.5f;
	final float MIN_MAX_ACCELEROMETER_SPEED_X = 0.1f;
	final float MAX_MAX_ACCELEROMETER_SPEED_X = 0.9f;
	final float DEF_MAX_ACCELEROMETER_SPEED_Y = 0.5f;
	final float MIN_MAX_ACCELEROMETER_SPEED_Y = 0.1f;
	final float MAX_MAX_ACCELEROMETER_SPEED_Y = 0.9f;

	/**
	 * Dead zone: a gap below this between the raw and smoothed tilt is ignored for that tick.
	 */
	final float DEF_MIN_ACCELEROMETER_SPEED_X = 0.05f;
	final float MIN_MIN_ACCELEROMETER_SPEED_X = 0.01f;
	final float MAX_MIN_ACCELEROMETER_SPEED_X = 0.1f;
	final float DEF_MIN_ACCELEROMETER_SPEED_Y = 0.05f;
	final float MIN_MIN_ACCELEROMETER_SPEED_Y = 0.01f;
	final float MAX_MIN_ACCELEROMETER_SPEED_Y = 0.1f;
	
	float MAX_ACCELEROMETER_SPEED_X = DEF_MAX_ACCELEROMETER_SPEED_X;
	float MAX_ACCELEROMETER_SPEED_Y = DEF_MAX_ACCELEROMETER_SPEED_Y;
	float MIN_ACCELEROMETER_SPEED_X = DEF_MIN_ACCELEROMETER_SPEED_X;
	float MIN_ACCELEROMETER_SPEED_Y = DEF_MIN_ACCELEROMETER_SPEED_Y;

	/**
	 * Non-null while a Rubber mode release animates; a new press or setPreferences drops it.
	 */
	RubberEffect rubberEffect;
	
	/**
	 * prevAcc holds the smoothed tilt, acc the latest raw reading and testAccMove the tilt
	 * simulated by the A and S keys.
	 */
	float prevAccX = 0.0f, prevAccY = 0.0f;
	float accX = 0.0f, accY = 0.0f;
	float testAccMoveX = 0.0f, testAccMoveY = 0.0f;
	Boolean needRefreshPhysics = false;	
	Boolean needApplyPlayReset = false;
	/**
	 * The running thread checks that it is still this reference, so nulling or replacing it makes
	 * the old thread exit.
	 */
	volatile Thread effectThread;
	float playResetEffectTime;	

	/**
	 * Physics parameters sent with each physics step; a step whose maxChange is at or below
	 * RESETPALY_STOP_THRESHOLD ends stepping until a new request comes.
	 */
	final int DEF_RESETPALY_INERTIA_DEPTH = 1;
	final int MIN_RESETPALY_INERTIA_DEPTH = 0;
	final int MAX_RESETPALY_INERTIA_DEPTH = 1000;

	final float DEF_RESETPALY_INERTIA_COEFF = 0.9f;
	final float MIN_RESETPALY_INERTIA_COEFF = 0.0f;
	final float MAX_RESETPALY_INERTIA_COEFF = 100.0f;

	final float DEF_RESETPALY_STOP_THRESHOLD = 0.0001f;
	final float MIN_RESETPALY_STOP_THRESHOLD = 0.0f;
	final float MAX_RESETPALY_STOP_THRESHOLD = 0.1f;

	float RESETPALY_INERTIA_COEFF = DEF_RESETPALY_INERTIA_COEFF;
	int RESETPALY_INERTIA_DEPTH = DEF_RESETPALY_INERTIA_DEPTH;
	float RESETPALY_STOP_THRESHOLD = DEF_RESETPALY_STOP_THRESHOLD;	

	public GooView(Context context, AttributeSet ats) {
		super(context, ats);
		init(context);
	}

	public GooView(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context) {
	}

	/**
	 * The reference is stored before the base class gets the renderer. The values 600 and 10 apply
	 * only until the first physics step, which sends the RESETPALY values instead.
	 */
	public void setRenderer(GooRenderer renderer) {
		this.renderer = renderer;
		super.setRenderer(renderer);
		
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		
		renderer.physicsSetParams(600, 10.0f);
	}

	/**
	 * Returning false lets onTouchEvent go on to the single-touch branches; an override that
	 * returns true consumes the event whenever multitouchEnabled is set.
	 */
	public boolean handleMultitouch(MotionEvent e) {
		return false;
	}

	/**
	 * Always returns true, so the view keeps getting the rest of each gesture even when no branch
	 * acts on it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {			
		
		if(isImporting)
			return true;
		if(multitouchEnabled && handleMultitouch(e))
			return true;

		// Each move sends the segment from the previous point to the current one, then advances
		// the previous point; for example, a move from (0.2, 0.3) to (0.25, 0.3) is sent as 0.2,
		// 0.7 to 0.25, 0.7.
		if (mode == GooMode.Displacement) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				x = convertX(e.getX());
				y = convertY(e.getY());

				synchronized (effectLock) {
					renderer.vertexMoveEffect(oldMouseX, 1.0f - oldMouseY, x,
							1.0f - y, DISP_RADIUS, DISP_LIMIT);
					needRefreshDisplacement = true;
					needRefreshPhysics = true;
				}
				oldMouseX = x;
				oldMouseY = y;
			} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
				oldMouseX = convertX(e.getX());
				oldMouseY = convertY(e.getY());
			}
		} else if (mode == GooMode.Play) {
			// oldMouse is not updated on move, so the offset is cumulative from the press: pressed
			// at x 0.4 and now at 0.5 gives 0.1, and the y offset is negated to match the flipped
			// axis.
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				x = convertX(e.getX());
				y = convertY(e.getY());

				synchronized (effectLock) {
					renderer.physicsRubberMoveEffect((x - oldMouseX),
							-(y - oldMouseY), 0.0f);
					needRefreshRubber = true;
					needRefreshPhysics = true;
				}
			}
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				oldMouseX = convertX(e.getX());
				oldMouseY = convertY(e.getY());

				// A new press drops any release animation and resets the renderer's rubber state
				// before starting over at the press point.
				synchronized (effectLock) {
					rubberEffect = null;
					renderer.resetRubberEffect();
					renderer.physicsRubberStartEffect(oldMouseX,
							1.0f - oldMouseY, 0.5f, RUBBER_EFFECT_TRESHOLD,
							RUBBER_WAVE_STEPS, RUBBER_WAVE_FORCE);

					needRefreshRubber = true;
					needRefreshPhysics = true;
				}
			}
			// On release, the rubber pull goes back over RUBBER_WAVE_BACK_STEPS, and a release
			// wave is added only when not paused.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				oldMouseX = convertX(e.getX());
				oldMouseY = convertY(e.getY());

				synchronized (effectLock) {
					renderer.physicsResetRubberEffect(RUBBER_WAVE_BACK_STEPS);
					if(!isPaused)
						renderer.physicsWaveReleaseEffect(oldMouseX, 1.0f
							- oldMouseY, WAVE_DETRUCTION_RADIUS,
							WAVE_DETRUCTION_FORCE);
					needRefreshPhysics = true;
				}
			}
		} else if (mode == GooMode.Freeze) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				x = convertX(e.getX());
				y = convertY(e.getY());

				synchronized (effectLock) {
					// Without forcePlay a drag moves vertices along the segment, as in
					// Displacement mode; with forcePlay attractor 0 follows the finger.
					if (!forcePlay)
						renderer.physicsVertexMoveEffect(oldMouseX,
								1.0f - oldMouseY, x, 1.0f - y, DISP_RADIUS, DISP_LIMIT, false, 1.0f);
					else
						renderer.physicsSetAttractor(x, 1.0f - y, 0);
					
					needRefreshDisplacement = true;
					needRefreshPhysics = true;
				}
				oldMouseX = x;
				oldMouseY = y;
			} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
				oldMouseX = convertX(e.getX());
				oldMouseY = convertY(e.getY());

				if(forcePlay)
					synchronized (effectLock) {
						renderer.physicsAttractorsStartEffect(oldMouseX, 1.0f - oldMouseY, DISP_RADIUS, 0.0f, 0);
					}
			}
			else if(e.getAction() == MotionEvent.ACTION_UP){
					// Attractor 0 is reset on every release, whether or not forcePlay is set.
					synchronized (effectLock) {
						renderer.physicsAttractorsResetEffect(0);
					} 				
			}
		} else if (mode == GooMode.Rubber) {
			// Unlike Play, these calls only raise needRefreshRubber and do not request a physics
			// step.
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				x = convertX(e.getX());
				y = convertY(e.getY());

				synchronized (effectLock) {
					renderer.rubberMoveEffect((x - oldMouseX),
							-(y - oldMouseY), 0.0f);
					needRefreshRubber = true;
				}
			}
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				oldMouseX = convertX(e.getX());
				oldMouseY = convertY(e.getY());

				synchronized (effectLock) {
					rubberEffect = null;
					renderer.resetRubberEffect();
					renderer.rubberStartEffect(oldMouseX, 1.0f - oldMouseY,
							0.5f);

					needRefreshRubber = true;
				}

			}
			if (e.getAction() == MotionEvent.ACTION_UP) {
				x = convertX(e.getX());
				y = convertY(e.getY());

				synchronized (effectLock) {
					// Stores the press and release points; the effect thread animates this until
					// its Time reaches RUBBER_MAX_TIME.
					rubberEffect = new RubberEffect(oldMouseX, oldMouseY, x, y);
					needRefreshRubber = true;
				}
			}
		}

		return true;
	}

	/**
	 * Gives a fraction of the view width; before layout the width is 0, and float division then
	 * gives Infinity or NaN.
	 */
	protected float convertX(float x) {
		return x / (float) getWidth();
	}

	protected float convertY(float y) {
		return y / (float) getHeight();
	}

	/**
	 * Decodes a raw resource, copies it to an immutable ARGB_8888 bitmap and recycles the decoded
	 * one; the stream is closed in finally and close errors are ignored.
	 */
	public Bitmap GetBitmap(int id, Context context) {
		Bitmap bitmap, bitmap2;
		InputStream is = context.getResources().openRawResource(id);
		try {
			bitmap = BitmapFactory.decodeStream(is);

			bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, false);			
			
			bitmap.recycle();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore.
			}
		}

		return bitmap2;
	}

	/**
	 * The renderer is reset, then the effect is applied, then a redraw is posted.
	 */
	public void reset() {
		renderer.resetEffect();
		renderer.applyEffect();
		renderer.postNeedRedraw();
	}

	public void setMode(GooMode m) {
		mode = m;

		synchronized (effectLock) {
			// Reset-play is enabled only for Play and Freeze; in other modes needRefreshPhysics is
			// cleared, which drops any pending physics step.
			boolean resetPlay = GooMode.Play == mode || GooMode.Freeze == mode;

			renderer.enableResetPlay(resetPlay);
			needRefreshPhysics = resetPlay;
		}
	}

	public GooMode getMode() {
		return mode;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SPACE) {
			toggleDebugMode();
		}
		// A and S step the simulated tilt by 0.5 and wrap: 9.5 + 0.5 = 10 is past 9.5 and becomes
		// -9.5. Each key is still passed to the base class.
		if (keyCode == KeyEvent.KEYCODE_A) {
			testAccMoveX += 0.5f;
			if (testAccMoveX > 9.5f)
				testAccMoveX = -9.5f;

			onAccelerationChanged(testAccMoveX, testAccMoveY, 0.0f);
		}
		if (keyCode == KeyEvent.KEYCODE_S) {
			testAccMoveY += 0.5f;
			if (testAccMoveY > 9.5f)
				testAccMoveY = -9.5f;

			onAccelerationChanged(testAccMoveX, testAccMoveY, 0.0f);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onImportStart()
	{
	}
	
	public float getImportProgress()
	{
		// Read under effectLock because the effect thread writes it.
		synchronized (effectLock) {
			return importPercents;
		}
	}
	
	/**
	 * Called from the effect thread while it holds effectLock, so the handler gets one message per
	 * completed import step.
	 */
	protected void updateImportProgress(Float percents)
	{
		synchronized (effectLock) {
			importPercents = percents;
			if(mImportRefreshHandler!=null)
				mImportRefreshHandler.sendEmptyMessage(REFRESH_PROGRES);
		}
	}
	
	public void setGooBitmapImportListner(GooBitmapImportListner listner)
	{
		gooBitmapImportListner = listner;
	}
	
	protected void onImportStop(Bitmap lbmp)
	{
		// The listener gets the bitmap before the handler gets the stop message.
		if(gooBitmapImportListner!=null)
			gooBitmapImportListner.onBitmapGenerated(lbmp);
		
		if(mImportRefreshHandler!=null)
			mImportRefreshHandler.sendEmptyMessage(STOP_PROGRES);
	}
	
	public void onAccelerationChanged(float x, float y, float z) {
		accX = x;
		accY = y;
		needRefreshPhysics = true;
	}

	public void requestRedraw() {
		renderer.postNeedRedraw();
	}	
	
	public void toggleDebugMode() {
		renderer.ToggleWirelineTestMode();
		requestRedraw();
	}
	/**
	 * Values are stored as strings and parsed, so a non-numeric value throws NumberFormatException
	 * before the rest is applied. Waves and rubber state are cleared after the new grid size is
	 * set, and touch and tilt state are reset at the end.
	 */
	public void setPreferences(SharedPreferences pref) {		
		WIDTH = clampi(
				Integer.parseInt(pref.getString("pref_width",
						String.valueOf(DEF_WIDTH))), MIN_WIDTH, MAX_WIDTH);
		HEIGHT = clampi(
				Integer.parseInt(pref.getString("pref_height",
						String.valueOf(DEF_HEIGHT))), MIN_HEIGHT, MAX_HEIGHT);

		renderer.setDimensions(WIDTH, HEIGHT);	

		renderer.setDebugMode(pref.getBoolean("pref_debug", false));		
			
		waveList.clear();
		renderer.resetWaveEffect();
		rubberEffect = null;
		renderer.resetRubberEffect();

		WAVE_MAX_COUNT = clampi(
				Integer.parseInt(pref.getString("pref_wave_max_count",
						String.valueOf(DEF_WAVE_MAX_COUNT))),
				MIN_WAVE_MAX_COUNT, MAX_WAVE_MAX_COUNT);
		// Clamped twice, first to 1..5 and then to 1..WAVE_MAX_COUNT, so it must come after that
		// value: with a max count of 2 and a stored 4, it becomes 2.
		WAVE_SUB_WAVE_COUNT = clampi(clampi(
				Integer.parseInt(pref.getString("pref_wave_sub_wave_count",
						String.valueOf(DEF_WAVE_SUB_WAVE_COUNT))),
				MIN_WAVE_SUB_WAVE_COUNT, MAX_WAVE_SUB_WAVE_COUNT), 1,
				WAVE_MAX_COUNT);
		WAVE_MAX_RADIUS = clampf(Float.parseFloat(pref.getString(
				"pref_wave_max_radius",
				String.valueOf(DEF_WAVE_MAX_RADIUS))), MIN_WAVE_MAX_RADIUS,
				MAX_WAVE_MAX_RADIUS);
		WAVE_SPEED = clampf(Float.parseFloat(pref.getString("pref_wave_speed",
				String.valueOf(DEF_WAVE_SPEED))), MIN_WAVE_SPEED,
				MAX_WAVE_SPEED);
		WAVE_POWER = clampf(Float.parseFloat(pref.getString("pref_wave_power",
				String.valueOf(DEF_WAVE_POWER))), MIN_WAVE_POWER,
				MAX_WAVE_POWER);
		WAVE_FORM = clampf(
				Float.parseFloat(pref.getString("pref_wave_form",
						String.valueOf(DEF_WAVE_FORM))), MIN_WAVE_FORM,
				MAX_WAVE_FORM);

		RUBBER_MAX_TIME = clampf(Float.parseFloat(pref.getString(
				"pref_rubber_max_time",
				String.valueOf(DEF_RUBBER_MAX_TIME))), MIN_RUBBER_MAX_TIME,
				MAX_RUBBER_MAX_TIME);
		RUBBER_SPEED = clampf(Float.parseFloat(pref.getString(
				"pref_rubber_speed", String.valueOf(DEF_RUBBER_SPEED))),
				MIN_RUBBER_SPEED, MAX_RUBBER_SPEED);
		RUBBER_EFFECT_TRESHOLD = clampf(Float.parseFloat(pref.getString(
				"pref_rubber_effect_treshold",
				String.valueOf(DEF_RUBBER_EFFECT_TRESHOLD))),
				MIN_RUBBER_EFFECT_TRESHOLD, MAX_RUBBER_EFFECT_TRESHOLD);
		RUBBER_WAVE_FORCE = clampf(Float.parseFloat(pref.getString(
				"pref_rubber_wave_force",
				String.valueOf(DEF_RUBBER_WAVE_FORCE))),
				MIN_RUBBER_WAVE_FORCE, MAX_RUBBER_WAVE_FORCE);
		RUBBER_WAVE_BACK_STEPS = clampi(Integer.parseInt(pref.getString(
				"pref_rubber_wave_back_steps",
				String.valueOf(DEF_RUBBER_WAVE_BACK_STEPS))),
				MIN_RUBBER_WAVE_BACK_STEPS, MAX_RUBBER_WAVE_BACK_STEPS);
		RUBBER_WAVE_STEPS = clampi(Integer.parseInt(pref.getString(
				"pref_rubber_wave_steps",
				String.valueOf(DEF_RUBBER_WAVE_STEPS))),
				MIN_RUBBER_WAVE_STEPS, MAX_RUBBER_WAVE_STEPS);
		WAVE_DETRUCTION_FORCE = clampf(Float.parseFloat(pref.getString(
				"pref_wave_detruction_force",
				String.valueOf(DEF_WAVE_DETRUCTION_FORCE))),
				MIN_WAVE_DETRUCTION_FORCE, MAX_WAVE_DETRUCTION_FORCE);
		WAVE_DETRUCTION_RADIUS = clampf(Float.parseFloat(pref.getString(
				"pref_wave_detruction_radius",
				String.valueOf(DEF_WAVE_DETRUCTION_RADIUS))),
				MIN_WAVE_DETRUCTION_RADIUS, MAX_WAVE_DETRUCTION_RADIUS);
		
		MAX_ACCELEROMETER_SPEED_X = clampf(Float.parseFloat(pref.getString(
						"pref_max_accelerometer_speed_x",
						String.valueOf(DEF_MAX_ACCELEROMETER_SPEED_X))),
						MIN_MAX_ACCELEROMETER_SPEED_X, MAX_MAX_ACCELEROMETER_SPEED_X);
		MAX_ACCELEROMETER_SPEED_Y = clampf(Float.parseFloat(pref.getString(
								"pref_max_accelerometer_speed_y",
								String.valueOf(DEF_MAX_ACCELEROMETER_SPEED_Y))),
								MIN_MAX_ACCELEROMETER_SPEED_Y, MAX_MAX_ACCELEROMETER_SPEED_Y);
		MIN_ACCELEROMETER_SPEED_X = clampf(Float.parseFloat(pref.getString(
										"pref_min_accelerometer_speed_x",
										String.valueOf(DEF_MIN_ACCELEROMETER_SPEED_X))),
										MIN_MIN_ACCELEROMETER_SPEED_X, MAX_MIN_ACCELEROMETER_SPEED_X);
		
		MIN_ACCELEROMETER_SPEED_Y = clampf(Float.parseFloat(pref.getString(
										"pref_min_accelerometer_speed_y",
										String.valueOf(DEF_MIN_ACCELEROMETER_SPEED_Y))),
										MIN_MIN_ACCELEROMETER_SPEED_Y, MAX_MIN_ACCELEROMETER_SPEED_Y);

		ACCELEROMETER_SENSIVITY = clampf(Float.parseFloat(pref.getString(
				"pref_accelerometer_sensivity",
				String.valueOf(DEF_ACCELEROMETER_SENSIVITY))),
				MIN_ACCELEROMETER_SENSIVITY, MAX_ACCELEROMETER_SENSIVITY);

		DISP_RADIUS = clampf(Float.parseFloat(pref.getString("pref_disp_radius",
				String.valueOf(DEF_DISP_RADIUS))), MIN_DISP_RADIUS, MAX_DISP_RADIUS);
		DISP_LIMIT = clampf(Float.parseFloat(pref.getString("pref_disp_limit",
				String.valueOf(DEF_DISP_LIMIT))), MIN_DISP_LIMIT, MAX_DISP_LIMIT);

		RESETPALY_INERTIA_DEPTH = clampi(Integer.parseInt(pref.getString(
				"pref_physics_inertia_depth",
				String.valueOf(DEF_RESETPALY_INERTIA_DEPTH))),
				MIN_RESETPALY_INERTIA_DEPTH, MAX_RESETPALY_INERTIA_DEPTH);

		RESETPALY_INERTIA_COEFF = clampf(Float.parseFloat(pref.getString(
				"pref_physics_inertia_coef",
				String.valueOf(DEF_RESETPALY_INERTIA_COEFF))),
				MIN_RESETPALY_INERTIA_COEFF, MAX_RESETPALY_INERTIA_COEFF);
		RESETPALY_STOP_THRESHOLD = clampf(Float.parseFloat(pref.getString(
				"pref_physics_stop_threshold",
				String.valueOf(DEF_RESETPALY_STOP_THRESHOLD))),
				MIN_RESETPALY_STOP_THRESHOLD, MAX_RESETPALY_STOP_THRESHOLD);

		// Clears stale touch and tilt state so that the first move or tilt after new settings does
		// not jump from old values.
		x = 0;
		y = 0;
		oldMouseX = 0;
		oldMouseY = 0;
		needRefreshDisplacement = false;
		needRefreshRubber = false;
		prevAccX = 0.0f;
		prevAccY = 0.0f;
		accX = 0.0f;
		accY = 0.0f;
		testAccMoveX = 0.0f;
		testAccMoveY = 0.0f;

		renderer.postNeedRedraw();
	}

	public void setPause(boolean v) {
		isPaused = v;
		// While paused, physics steps are skipped, but the flag stays set, so unpausing resumes
		// stepping on the next tick.
		needRefreshPhysics = true;
	}

	@Override
	public void onPause() {
		// The running thread sees the cleared flag or the nulled reference after its current sleep
		// and exits.
		super.onPause();
		synchronized (effectLock) {
			effectThreadRunning = false;
		}
		effectThread = null;
		renderer.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (effectLock) {
			effectThreadRunning = true;
		}
		// Each resume starts a new thread running the same runnable, which keeps its toBeDeleted
		// list and needRedraw between threads. A thread from before the pause leaves at its next
		// check, since it is no longer effectThread.
		effectThread = new Thread(effectThreadRunnable);
		effectThread.start();
	}	

	/**
	 * The max test comes first: clampi(55, 10, 40) gives 40, clampi(5, 10, 40) gives 10, and if
	 * min is above max the result is max.
	 */
	private int clampi(int value, int min, int max) {
		return value >= max ? max : (value <= min ? min : value);
	}

	private float clampf(float value, float min, float max) {
		return value >= max ? max : (value <= min ? min : value);
	}

	public boolean toggleForcePlay() {
		forcePlay = !forcePlay;

		// Turning forcePlay on requests a physics step; turning it off leaves any pending request
		// as it is.
		needRefreshPhysics = needRefreshPhysics || forcePlay;
		return forcePlay;
	}

	public boolean isForcePlay() {
		return forcePlay;
	}

	public void setMultitouch(boolean enabled) {
		multitouchEnabled = enabled;
	}
	
	/**
	 * Returns true only when no import is running and the renderer accepts both the size and the
	 * start; only then is isImporting set, which hands the steps to the effect thread.
	 * onImportStart runs even if the start then fails.
	 */
	public boolean startScreenshot(int maxSizeX, int maxSizeY){
		boolean res = false;
		if (!isImporting) {
			synchronized (effectLock) {
				onImportStart();
				if (!renderer.setImportMaxDimensions(maxSizeX, maxSizeY))
					res = false;				
				else 
				{
					importPercents = 0.0f;
					if(!renderer.startScaledImport())
						res = false;
					else {
						isImporting = true;
						res = true;
					}
				}
			}
		}
		else
			res = false;		
		return res;
	}

	public void setImportRefreshHandler(Handler hRefresh) {
		mImportRefreshHandler = hRefresh;
	}

	/**
	 * Runs only if the renderer reports that it dropped its bitmap: the thread is stopped, the
	 * code waits until the thread reports that it exited and the surface stopped, and then a new
	 * thread is started. Otherwise the method returns false and changes nothing.
	 */
	public synchronized boolean dropBitmap() {
		
		Log.i("goo", "setBitmap <--");
		dumpMemory();		

		if(renderer.dropBitmap()==true)
		{
			onPause();
			
			// wait until the effect thread has left its loop
			while(true)
			{
				synchronized (effectLock)
				{
					if(effectThreadStopped)
						break;
				}			
			}

			renderer.waitForSurfaceStopped();
						
			onResume();			
			
			Log.i("goo", "setBitmap -->");
			dumpMemory();
			needRefreshPhysics = true;
			
			
			return true;
		}
		
		return false;
	}

	public void setRequestBitmapCallback(RequestBitmapCallback rbc) {
		if (renderer != null)
			renderer.setRequestBitmapCallback(rbc);
	}
	
	/**
	 * A single instance is shared by every thread that onResume starts.
	 */
	Runnable effectThreadRunnable = new Runnable() {
				
		private ArrayList<WaveEffect> toBeDeleted = new ArrayList<WaveEffect>();
		private boolean needRedraw=true;
		
		public void run() {
			try {
				while (true) {
					
					// Sleeps before the exit check, so a stop request is seen within about one 20
					// ms sleep.
					Thread.sleep((long)20.0);	
					
					synchronized (effectLock) {
						if (!effectThreadRunning || effectThread != Thread.currentThread())
							break;
					}

					effectThreadStopped = false;
										
					synchronized (effectLock) {
						if(needReset)
							renderer.physicsStartEffect();
						needReset = false;
					}
					
					needRedraw = false;

					// While the accelerometer is listening, every tick requests a physics step.
					needRefreshPhysics = needRefreshPhysics
							|| AccelerometerManager.isListening() 
							;

					synchronized (effectLock) {
						if (needRefreshPhysics && !isPaused) {
							renderer.physicsSetParams(RESETPALY_INERTIA_DEPTH,
									RESETPALY_INERTIA_COEFF);							
							// The argument is 0 in Play mode or with forcePlay and 1 otherwise.
							// With the default threshold of 0.0001, a step whose maxChange is
							// 0.00005 ends stepping.
							float maxChange = renderer
									.physicsApplyEffect(!isPaused && (GooMode.Play == mode || forcePlay)?0:1);
							needRefreshPhysics = maxChange > RESETPALY_STOP_THRESHOLD;
							
							needRedraw = true;
						}
					}

					// The smoothed tilt moves toward the raw one by at most the cap each tick:
					// with raw 3.0, smoothed 0 and cap 0.5 it takes six ticks. A gap below the
					// dead zone, such as 3.0 against 2.98 with 0.05, is left as it is.
					if (AccelerometerManager.isListening()) {
						needRedraw=true;
												
						float deltaX = accX - prevAccX;
						if (Math.abs(deltaX) < MIN_ACCELEROMETER_SPEED_X)
							deltaX = 0.0f;
						float changeX = Math.max(-MAX_ACCELEROMETER_SPEED_X,
								Math.min(MAX_ACCELEROMETER_SPEED_X, deltaX));
						
						prevAccX += changeX;

						float deltaY = accY - prevAccY;
						if (Math.abs(deltaY) < MIN_ACCELEROMETER_SPEED_Y)
							deltaY = 0.0f;
						float changeY = Math.max(-MAX_ACCELEROMETER_SPEED_Y,
								Math.min(MAX_ACCELEROMETER_SPEED_Y, deltaY));

						prevAccY += changeY;
						
						renderer.physicsAccelerometerEffect(ACCELEROMETER_SENSIVITY
								* prevAccX, ACCELEROMETER_SENSIVITY * prevAccY);						
					}
										
					// The renderer's waves are rebuilt from the list on every tick. A wave of
					// radius 0 is not drawn, but it still grows. With speed 0.02 and max radius
					// 0.5, a wave lasts about 25 ticks.
					synchronized (waveList) {
						if (waveList.size() > 0) {
							renderer.resetWaveEffect();
							
							for (int i = 0; i < waveList.size(); i++) {
								WaveEffect we = waveList.get(i);

								if (we.Radius > 0)
								{
									renderer.addWaveEffect(we.X, we.Y,
											we.Radius, WAVE_MAX_RADIUS,
											WAVE_POWER, WAVE_FORM);
								}
								
								we.Radius += WAVE_SPEED;

								if (we.Radius > WAVE_MAX_RADIUS)
									toBeDeleted.add(we);
							}

							// Expired waves are removed after the indexed loop, because removing
							// them inside it would skip the following element.
							waveList.removeAll(toBeDeleted);
							toBeDeleted.clear();
						}
					}

					synchronized (effectLock) {
						if (needRefreshDisplacement) {
							needRedraw = true;							
							needRefreshDisplacement = false;
						}
					}

					synchronized (effectLock) {
						// Each tick either advances the release animation or, once it has run out,
						// drops it and resets the renderer's rubber state; both cases trigger a
						// redraw.
						if (rubberEffect != null) {
							rubberEffect.Time += RUBBER_SPEED;
							if (rubberEffect.Time >= RUBBER_MAX_TIME) {
								rubberEffect = null;
								renderer.resetRubberEffect();
								
								
							} else {
								renderer.rubberMoveEffect(rubberEffect.DX(),
										-rubberEffect.DY(), rubberEffect.Time);
								
								
							}
							
							
							needRefreshRubber = true;							
						}

						if (needRefreshRubber) {
							needRedraw=true;							
							needRefreshRubber = false;
						}
					}
					
					if (isImporting) {
						synchronized (effectLock) {
							
							// The import advances only after the renderer reports that the last
							// step was processed. The one-element array receives the step's
							// progress.
							if(renderer.isThisImportStepProceeded())
							{
								Float[] f = new Float[1];
								boolean lImporting = renderer
										.nextStepScaledImport(f);
								needRedraw = true;
	
								// Once the import is finished, progress goes to 0.99, the bitmap
								// is handed to the listener and the handler, the renderer's import
								// is stopped, and isImporting is cleared so touch input resumes.
								if (!lImporting) {
									updateImportProgress(0.99f);
									Bitmap lbmp = renderer.getImportedBitmap();
									onImportStop(lbmp);
									renderer.stopImport();
									isImporting = false;
								} else
									updateImportProgress(f[0]);
							}
						}
					}

					// During an import, a redraw is posted on every tick but the effect is not
					// applied.
					if (needRedraw || isImporting) {
						
						synchronized (effectLock) {					
							
							if(!isImporting)
								renderer.applyEffect();							
							
							renderer.postNeedRedraw();							
						}
					}					

				}
			} catch (Exception e) {
				Log.e("Goo", e.toString());
			}
			
			Log.e("Goo", "exit thread");

			synchronized (effectLock) {
				effectThreadStopped = true;
			}
		}
	};
	
	/**
	 * Logs heap and external memory in whole megabytes using integer division; any failure of
	 * these calls is caught and printed.
	 */
	public static void dumpMemory(){
		    try {
		        long heap = Runtime.getRuntime().totalMemory()/1024/1024;
		        long external = VMRuntime.getRuntime().getExternalBytesAllocated()/1024/1024;
		        Log.i("goo","Memory - heap:"+heap +" external:"+external+" total:"+(heap+external));
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	}
	
}
