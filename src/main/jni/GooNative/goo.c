/*
 * libGooNative: the mesh arithmetic behind com.torvifen.goo.GooNative. No GL calls.
 *
 * The Java side owns the vertex buffer that setVertexBuffer hands over: (W+1)*(H+1) vertices of
 * x, y, z floats, vertex i + (W+1)*j, drawn over the unit square with y up. This side keeps the
 * mesh's rest grid (the image's aspect fitted into the unit square, centred), the physics state
 * (position, target and last motion of each vertex) and the offsets of the direct effects
 * (displacement, rubber, wave); applyEffect writes their sum into the buffer. MoveVertexes and
 * ScaleVertexes work on the buffer only (the export moves the drawn mesh tile by tile), and the
 * bounds are those of the buffer. One static GooNative, so the state is global; calls come from
 * three threads, so one lock guards it.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define EASE 0.5f          /* share of its distance to its target a vertex moves per physics step */
#define PLAY_RETURN 0.1f   /* share of its distance to rest a target moves back per step in play */
#define ATTRACTORS 4
#define ACCELEROMETER_PUSH 0.0005f
#define WAVE_AMPLITUDE 0.05f

typedef struct {
	int active;
	float x, y;
	float *weight;   /* how much of the attractor's motion each vertex follows */
	float *start;    /* each vertex's target when the attractor started */
} Grab;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject bufferRef;
static float *buf;
static int cols, rows, count;
static float *mem;
static float *rest, *pos, *target, *motion, *disp, *rubber, *wave;
static int inertiaDepth = 1;
static float inertiaCoef = 0.9f;
static int stepsSincePush;
static int resetPlay = 1;
static float minX, maxX, minY, maxY;

static Grab attractors[ATTRACTORS];
static Grab grab;                  /* the physics rubber's grabbed region */
static int backSteps;              /* physics rubber steps left to spring back */
static float rubberX, rubberY, rubberRadius;
static int rubberOn;

/* 1 at the centre, falling smoothly to 0 at the radius and beyond. */
static float falloff(float d, float radius)
{
	float t;
	if (radius <= 0 || d >= radius)
		return 0;
	t = 1 - d / radius;
	return t * t * (3 - 2 * t);
}

static float dist(float x1, float y1, float x2, float y2)
{
	return sqrtf((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
}

static void writeBuffer(void)
{
	int p;
	for (p = 0; p < count; p++) {
		buf[3 * p] = pos[2 * p] + disp[2 * p] + rubber[2 * p] + wave[2 * p];
		buf[3 * p + 1] = pos[2 * p + 1] + disp[2 * p + 1] + rubber[2 * p + 1] + wave[2 * p + 1];
		buf[3 * p + 2] = 0.5f;
	}
}

static void startGrab(Grab *g, float x, float y, float radius, float threshold)
{
	int p;
	g->active = 1;
	g->x = x;
	g->y = y;
	for (p = 0; p < count; p++) {
		float w = falloff(dist(pos[2 * p], pos[2 * p + 1], x, y), radius);
		g->weight[p] = w > threshold ? w : 0;
		g->start[2 * p] = target[2 * p];
		g->start[2 * p + 1] = target[2 * p + 1];
	}
	stepsSincePush = 0;
}

static void moveGrab(Grab *g, float dx, float dy)
{
	int p;
	for (p = 0; p < count; p++)
		if (g->weight[p] > 0) {
			target[2 * p] = g->start[2 * p] + dx * g->weight[p];
			target[2 * p + 1] = g->start[2 * p + 1] + dy * g->weight[p];
		}
	stepsSincePush = 0;
}

/* The rest grid everywhere, with no effect and no motion. */
static void resetLocked(void)
{
	int i;
	memcpy(pos, rest, 2 * count * sizeof(float));
	memcpy(target, rest, 2 * count * sizeof(float));
	memset(motion, 0, 2 * count * sizeof(float));
	memset(disp, 0, 2 * count * sizeof(float));
	memset(rubber, 0, 2 * count * sizeof(float));
	memset(wave, 0, 2 * count * sizeof(float));
	for (i = 0; i < ATTRACTORS; i++)
		attractors[i].active = 0;
	grab.active = 0;
	backSteps = 0;
	rubberOn = 0;
	stepsSincePush = inertiaDepth + 1;
	writeBuffer();
}

/* A vertex move limited to `limit`, falling off within `radius` of (x1, y1). */
static void moveEffect(float *out, float x1, float y1, float x2, float y2, float radius, float limit, float force)
{
	float dx = x2 - x1, dy = y2 - y1, len = sqrtf(dx * dx + dy * dy);
	int p;
	if (len > limit) {
		dx *= limit / len;
		dy *= limit / len;
	}
	for (p = 0; p < count; p++) {
		float w = falloff(dist(pos[2 * p] + disp[2 * p], pos[2 * p + 1] + disp[2 * p + 1], x1, y1), radius) * force;
		out[2 * p] += dx * w;
		out[2 * p + 1] += dy * w;
	}
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_setVertexBuffer(JNIEnv *env, jobject self, jobject buffer,
		jint w, jint h, jint screenW, jint screenH, jint imageW, jint imageH)
{
	float spanX = 1, spanY = 1;
	int i, j, n = (w + 1) * (h + 1);
	pthread_mutex_lock(&lock);
	if (bufferRef)
		(*env)->DeleteGlobalRef(env, bufferRef);
	bufferRef = (*env)->NewGlobalRef(env, buffer);
	buf = (float *) (*env)->GetDirectBufferAddress(env, buffer);
	cols = w;
	rows = h;
	free(mem);
	mem = calloc((size_t) n * (7 * 2 + (ATTRACTORS + 1) * 3), sizeof(float));
	count = (buf && mem && w > 0 && h > 0) ? n : 0;
	if (count) {
		rest = mem;
		pos = rest + 2 * n;
		target = pos + 2 * n;
		motion = target + 2 * n;
		disp = motion + 2 * n;
		rubber = disp + 2 * n;
		wave = rubber + 2 * n;
		for (i = 0; i <= ATTRACTORS; i++) {
			Grab *g = i < ATTRACTORS ? &attractors[i] : &grab;
			g->weight = wave + 2 * n + 3 * n * i;
			g->start = g->weight + n;
		}
		/* The image keeps its aspect on the screen: it fills the width or the height. */
		if (imageW > 0 && imageH > 0 && screenW > 0 && screenH > 0) {
			if ((float) imageH / imageW > (float) screenH / screenW)
				spanX = ((float) imageW * screenH / imageH) / screenW;
			else
				spanY = ((float) imageH * screenW / imageW) / screenH;
		}
		for (j = 0; j <= h; j++)
			for (i = 0; i <= w; i++) {
				rest[2 * (i + (w + 1) * j)] = (1 - spanX) / 2 + spanX * i / w;
				rest[2 * (i + (w + 1) * j) + 1] = (1 - spanY) / 2 + spanY * j / h;
			}
		resetLocked();
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_resetEffect(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (count)
		resetLocked();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_applyEffect(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (count)
		writeBuffer();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsStartEffect(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (count) {
		memcpy(pos, rest, 2 * count * sizeof(float));
		memcpy(target, rest, 2 * count * sizeof(float));
		memset(motion, 0, 2 * count * sizeof(float));
	}
	pthread_mutex_unlock(&lock);
}

/*
 * depth: for how many steps after a push each step's motion carries on into the next;
 * coef: how strongly it carries, against the pull to the target (coef : 1), so that any
 * coefficient keeps the carried share below one and the mesh settles.
 */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsSetParams(JNIEnv *env, jobject self, jint depth, jfloat coef)
{
	pthread_mutex_lock(&lock);
	inertiaDepth = depth < 0 ? 0 : depth;
	inertiaCoef = coef < 0 ? 0 : coef;
	pthread_mutex_unlock(&lock);
}

/*
 * One step: every vertex moves EASE of the way to its target, plus the carried motion. In play
 * (timeSkew 0, reset-play on) the targets also return to rest, except where held; otherwise a
 * deformation stays. Returns the largest distance a vertex moved, or still has to go if that is
 * larger (a swing that turns round moves little but has not settled).
 */
JNIEXPORT jfloat JNICALL Java_com_torvifen_goo_GooNative_physicsApplyEffect(JNIEnv *env, jobject self, jint timeSkew)
{
	float maxChange = 0, carry;
	int p, i, play;
	pthread_mutex_lock(&lock);
	carry = (stepsSincePush >= 1 && stepsSincePush <= inertiaDepth) ? inertiaCoef / (1 + inertiaCoef) : 0;
	play = timeSkew == 0 && resetPlay;
	for (p = 0; p < count; p++) {
		float mx, my, m;
		int held = grab.active && grab.weight[p] > 0;
		for (i = 0; i < ATTRACTORS; i++)
			held = held || (attractors[i].active && attractors[i].weight[p] > 0);
		if (backSteps > 0 && grab.weight[p] > 0) {
			target[2 * p] += (grab.start[2 * p] - target[2 * p]) / backSteps;
			target[2 * p + 1] += (grab.start[2 * p + 1] - target[2 * p + 1]) / backSteps;
		}
		if (play && !held) {
			target[2 * p] += (rest[2 * p] - target[2 * p]) * PLAY_RETURN;
			target[2 * p + 1] += (rest[2 * p + 1] - target[2 * p + 1]) * PLAY_RETURN;
		}
		mx = EASE * (target[2 * p] - pos[2 * p]) + carry * motion[2 * p];
		my = EASE * (target[2 * p + 1] - pos[2 * p + 1]) + carry * motion[2 * p + 1];
		pos[2 * p] += mx;
		pos[2 * p + 1] += my;
		motion[2 * p] = mx;
		motion[2 * p + 1] = my;
		m = fmaxf(sqrtf(mx * mx + my * my), dist(pos[2 * p], pos[2 * p + 1], target[2 * p], target[2 * p + 1]));
		if (m > maxChange)
			maxChange = m;
	}
	if (backSteps > 0)
		backSteps--;
	if (stepsSincePush <= inertiaDepth)
		stepsSincePush++;
	pthread_mutex_unlock(&lock);
	return maxChange;
}

/* Pushes the targets near (x1, y1) along the move to (x2, y2), at most `limit` at the centre. */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsVertexMoveEffect(JNIEnv *env, jobject self,
		jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat radius, jfloat limit, jboolean isStarting, jfloat force)
{
	pthread_mutex_lock(&lock);
	if (count) {
		moveEffect(target, x1, y1, x2, y2, radius, limit, force);
		stepsSincePush = 0;
	}
	pthread_mutex_unlock(&lock);
}

/* The same move with no physics: the displacement shows at once. */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_vertexMoveEffect(JNIEnv *env, jobject self,
		jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat radius, jfloat limit)
{
	pthread_mutex_lock(&lock);
	if (count)
		moveEffect(disp, x1, y1, x2, y2, radius, limit, 1);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsAttractorsStartEffect(JNIEnv *env, jobject self,
		jfloat x, jfloat y, jfloat radius, jfloat threshold, jint id)
{
	pthread_mutex_lock(&lock);
	if (count && id >= 0 && id < ATTRACTORS)
		startGrab(&attractors[id], x, y, radius, threshold);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsSetAttractor(JNIEnv *env, jobject self, jfloat x, jfloat y, jint id)
{
	pthread_mutex_lock(&lock);
	if (count && id >= 0 && id < ATTRACTORS && attractors[id].active)
		moveGrab(&attractors[id], x - attractors[id].x, y - attractors[id].y);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsAttractorsResetEffect(JNIEnv *env, jobject self, jint id)
{
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < ATTRACTORS)
		attractors[id].active = 0;
	pthread_mutex_unlock(&lock);
}

/*
 * The region around (x, y) is grabbed: fully where the fall-off is above the threshold. The
 * wave on letting go is physicsWaveReleaseEffect's; waveSteps and waveForce are not needed here.
 */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsRubberStartEffect(JNIEnv *env, jobject self,
		jfloat x, jfloat y, jfloat radius, jfloat threshold, jint waveSteps, jfloat waveForce)
{
	int p;
	pthread_mutex_lock(&lock);
	if (count) {
		startGrab(&grab, x, y, radius, 0);
		for (p = 0; p < count; p++)
			if (grab.weight[p] > threshold)
				grab.weight[p] = 1;
		backSteps = 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsRubberMoveEffect(JNIEnv *env, jobject self, jfloat dx, jfloat dy, jfloat force)
{
	pthread_mutex_lock(&lock);
	if (count && grab.active)
		moveGrab(&grab, dx, dy);
	pthread_mutex_unlock(&lock);
}

/* Lets go of the grabbed region: its targets go back over `steps` physics steps. */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsResetRubberEffect(JNIEnv *env, jobject self, jint steps)
{
	pthread_mutex_lock(&lock);
	if (grab.active) {
		grab.active = 0;
		backSteps = steps < 1 ? 1 : steps;
	}
	pthread_mutex_unlock(&lock);
}

/* Pushes the targets around (x, y) outwards by up to force * radius. */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsWaveReleaseEffect(JNIEnv *env, jobject self,
		jfloat x, jfloat y, jfloat radius, jfloat force)
{
	int p;
	pthread_mutex_lock(&lock);
	for (p = 0; p < count; p++) {
		float d = dist(pos[2 * p], pos[2 * p + 1], x, y), w = falloff(d, radius) * force * radius;
		if (d > 0) {
			target[2 * p] += (pos[2 * p] - x) / d * w;
			target[2 * p + 1] += (pos[2 * p + 1] - y) / d * w;
		}
	}
	stepsSincePush = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsAccelerometerEffect(JNIEnv *env, jobject self, jfloat ax, jfloat ay)
{
	int p;
	pthread_mutex_lock(&lock);
	for (p = 0; p < count; p++) {
		target[2 * p] += ax * ACCELEROMETER_PUSH;
		target[2 * p + 1] += ay * ACCELEROMETER_PUSH;
	}
	stepsSincePush = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_rubberStartEffect(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat radius)
{
	pthread_mutex_lock(&lock);
	rubberX = x;
	rubberY = y;
	rubberRadius = radius;
	rubberOn = 1;
	pthread_mutex_unlock(&lock);
}

/* The region around the start follows (dx, dy), swinging back and fading as time goes on. */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_rubberMoveEffect(JNIEnv *env, jobject self, jfloat dx, jfloat dy, jfloat time)
{
	float k = expf(-time) * cosf(time * 3.14159265f);
	int p;
	pthread_mutex_lock(&lock);
	for (p = 0; rubberOn && p < count; p++) {
		float w = falloff(dist(pos[2 * p], pos[2 * p + 1], rubberX, rubberY), rubberRadius) * k;
		rubber[2 * p] = dx * w;
		rubber[2 * p + 1] = dy * w;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_resetRubberEffect(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (count)
		memset(rubber, 0, 2 * count * sizeof(float));
	rubberOn = 0;
	pthread_mutex_unlock(&lock);
}

/*
 * A ring of radius r around (x, y) pushes the vertices it passes outwards, less as it grows
 * towards maxR; form (0.5..0.9) narrows the ring.
 */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_addWaveEffect(JNIEnv *env, jobject self,
		jfloat x, jfloat y, jfloat r, jfloat maxR, jfloat power, jfloat form)
{
	float width = maxR * (1 - form), amp = power * WAVE_AMPLITUDE * (1 - r / maxR);
	int p;
	pthread_mutex_lock(&lock);
	for (p = 0; p < count && width > 0 && amp > 0; p++) {
		float d = dist(rest[2 * p], rest[2 * p + 1], x, y), s = (d - r) / width;
		if (d > 0 && s > -1 && s < 1) {
			wave[2 * p] += (rest[2 * p] - x) / d * amp * cosf(s * 1.5707963f);
			wave[2 * p + 1] += (rest[2 * p + 1] - y) / d * amp * cosf(s * 1.5707963f);
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_resetWaveEffect(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (count)
		memset(wave, 0, 2 * count * sizeof(float));
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_enableResetPlay(JNIEnv *env, jobject self, jboolean enable)
{
	pthread_mutex_lock(&lock);
	resetPlay = enable;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_reCalculateActualDimensions(JNIEnv *env, jobject self)
{
	int p;
	pthread_mutex_lock(&lock);
	for (p = 0; p < count; p++) {
		float x = buf[3 * p], y = buf[3 * p + 1];
		if (p == 0 || x < minX)
			minX = x;
		if (p == 0 || x > maxX)
			maxX = x;
		if (p == 0 || y < minY)
			minY = y;
		if (p == 0 || y > maxY)
			maxY = y;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL Java_com_torvifen_goo_GooNative_getMinX(JNIEnv *env, jobject self) { return minX; }
JNIEXPORT jfloat JNICALL Java_com_torvifen_goo_GooNative_getMaxX(JNIEnv *env, jobject self) { return maxX; }
JNIEXPORT jfloat JNICALL Java_com_torvifen_goo_GooNative_getMinY(JNIEnv *env, jobject self) { return minY; }
JNIEXPORT jfloat JNICALL Java_com_torvifen_goo_GooNative_getMaxY(JNIEnv *env, jobject self) { return maxY; }

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_MoveVertexes(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
	int p;
	pthread_mutex_lock(&lock);
	for (p = 0; p < count; p++) {
		buf[3 * p] += x;
		buf[3 * p + 1] += y;
		buf[3 * p + 2] += z;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_ScaleVertexes(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
	int p;
	pthread_mutex_lock(&lock);
	for (p = 0; p < count; p++) {
		buf[3 * p] *= x;
		buf[3 * p + 1] *= y;
		buf[3 * p + 2] *= z;
	}
	pthread_mutex_unlock(&lock);
}

/*
 * Copies w x h ARGB pixels into the texW x texH RGBA texture at (offX, offY), bottom row first:
 * texture t runs up the screen, and the mesh is not mirrored.
 */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_loadTexture(JNIEnv *env, jobject self, jintArray data,
		jint offX, jint offY, jint w, jint h, jint texW, jint texH, jobject texture)
{
	unsigned char *dst = (unsigned char *) (*env)->GetDirectBufferAddress(env, texture);
	jint *src;
	int x, y;
	if (!dst || (*env)->GetArrayLength(env, data) < w * h || (*env)->GetDirectBufferCapacity(env, texture) < (jlong) texW * texH)
		return;
	src = (*env)->GetIntArrayElements(env, data, NULL);
	for (y = 0; y < h; y++) {
		int ty = offY + h - 1 - y;
		for (x = 0; x < w && ty >= 0 && ty < texH; x++) {
			int tx = offX + x;
			unsigned int c = (unsigned int) src[y * w + x];
			unsigned char *d;
			if (tx < 0 || tx >= texW)
				continue;
			d = dst + 4 * ((size_t) ty * texW + tx);
			d[0] = (c >> 16) & 0xff;
			d[1] = (c >> 8) & 0xff;
			d[2] = c & 0xff;
			d[3] = c >> 24;
		}
	}
	(*env)->ReleaseIntArrayElements(env, data, src, JNI_ABORT);
}

/* Declared, but nothing in the app calls these. */
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_accelerometerEffect(JNIEnv *env, jobject self, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsWavePressEffect(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat dx, jfloat dy) {}
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsMotionedVertexMoveEffect(JNIEnv *env, jobject self,
		jfloat x1, jfloat y1, jfloat dx1, jfloat dy1, jfloat x2, jfloat y2, jboolean wasResetNeeded, jfloat force, jint id) {}
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_physicsMotionedVertexResetEffect(JNIEnv *env, jobject self, jint id) {}
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_resetDefaultVertexes(JNIEnv *env, jobject self,
		jint a, jint b, jint c, jint d, jint columns, jint rows) {}
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_enableAccelerometer(JNIEnv *env, jobject self, jboolean enable) {}
JNIEXPORT void JNICALL Java_com_torvifen_goo_GooNative_enableDisplacement(JNIEnv *env, jobject self, jboolean enable) {}
