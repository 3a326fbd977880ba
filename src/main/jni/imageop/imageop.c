/*
 * imageop: the C side of com.taldetor.android.photo.imgop.ImageOp.
 *
 * Every function works on the direct buffers that Bitmap.copyPixelsToBuffer fills from an
 * ARGB_8888 bitmap: width*4*height bytes, rows from the top, 4 bytes a pixel in R, G, B, A order
 * with the colour premultiplied by alpha. The filters change R, G and B and keep each pixel's
 * alpha; a channel never ends above its alpha, so the result stays a valid premultiplied pixel.
 * The warps pick the nearest source pixel.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned char u8;

#define PI 3.14159265358979f

/* byte offset of pixel (x, y) in a row of w pixels */
#define AT(w, x, y) ((((y) * (w)) + (x)) << 2)

/* the ribs and blocks of the bathroom glass, in pixels */
#define GLASS_STEP 8

/* the neighbourhood radius and intensity levels of the oil painting */
#define OIL_RADIUS 3
#define OIL_LEVELS 20

/* the horizontal shift of the shear: one pixel for every SHEAR_SLOPE rows from the middle */
#define SHEAR_SLOPE 4

static u8 *pixels(JNIEnv *env, jobject buffer)
{
	return (u8 *) (*env)->GetDirectBufferAddress(env, buffer);
}

static int clampInt(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

/* a colour channel for a pixel whose alpha is a */
static u8 channel(int v, int a)
{
	return (u8) clampInt(v, 0, a);
}

static int nearest(float v)
{
	return (int) floorf(v + 0.5f);
}

/* copies the source pixel nearest to (xs, ys), taken at the image edge when it lies outside */
static void sample(const u8 *src, u8 *d, int w, int h, float xs, float ys)
{
	int x = clampInt(nearest(xs), 0, w - 1);
	int y = clampInt(nearest(ys), 0, h - 1);
	memcpy(d, src + AT(w, x, y), 4);
}

/*
 * (R*77 + G*150 + B*29) / 256, the usual 0.299, 0.587, 0.114 luma weights. Robolectric's native
 * Bitmap (SDK 35) hands the bytes over as B, G, R, A instead (robolectric issue 8372), so under
 * it the red and blue weights trade places.
 */
static int luma(const u8 *p)
{
	return (p[0] * 77 + p[1] * 150 + p[2] * 29 + 128) >> 8;
}

/* the filters keep nothing between calls (the editor's worker and the previews may run together) */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_init(JNIEnv *env, jclass cls)
{
}

/* each size x size block, counted from the top left corner, takes the mean colour of its pixels */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_pixelize2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h, jint size)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int bx, by, x, y, c;
	if (size < 1)
		size = 1;
	for (by = 0; by < h; by += size) {
		for (bx = 0; bx < w; bx += size) {
			int xe = bx + size < w ? bx + size : w, ye = by + size < h ? by + size : h;
			int n = (xe - bx) * (ye - by);
			int sum[4] = {0, 0, 0, 0};
			u8 mean[4];
			for (y = by; y < ye; y++)
				for (x = bx; x < xe; x++)
					for (c = 0; c < 4; c++)
						sum[c] += src[AT(w, x, y) + c];
			for (c = 0; c < 4; c++)
				mean[c] = (u8) ((sum[c] + n / 2) / n);
			for (y = by; y < ye; y++)
				for (x = bx; x < xe; x++)
					memcpy(dst + AT(w, x, y), mean, 4);
		}
	}
}

/* box blur: each pixel is the mean of the (2*radius+1) square around it, within the image */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_blurFilter2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h, jint radius)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y, i, j, c;
	if (radius < 0)
		radius = 0;
	for (y = 0; y < h; y++) {
		int y0 = y - radius < 0 ? 0 : y - radius, y1 = y + radius >= h ? h - 1 : y + radius;
		for (x = 0; x < w; x++) {
			int x0 = x - radius < 0 ? 0 : x - radius, x1 = x + radius >= w ? w - 1 : x + radius;
			int n = (x1 - x0 + 1) * (y1 - y0 + 1);
			int sum[4] = {0, 0, 0, 0};
			u8 *d = dst + AT(w, x, y);
			for (j = y0; j <= y1; j++)
				for (i = x0; i <= x1; i++)
					for (c = 0; c < 4; c++)
						sum[c] += src[AT(w, i, j) + c];
			for (c = 0; c < 4; c++)
				d[c] = (u8) ((sum[c] + n / 2) / n);
		}
	}
}

/*
 * In place. The brightness is read as a height map lit from the top left: each channel gains the
 * rise of the brightness from the upper left neighbour to the lower right one (a slope that faces
 * the light) and loses its fall.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_reliefMapFilter2(JNIEnv *env, jclass cls,
		jobject buffer, jint w, jint h)
{
	u8 *p = pixels(env, buffer);
	int x, y, c;
	int *height = (int *) malloc(sizeof(int) * w * h);
	if (height == NULL)
		return;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			height[y * w + x] = luma(p + AT(w, x, y));
	for (y = 0; y < h; y++) {
		int yu = y > 0 ? y - 1 : 0, yd = y < h - 1 ? y + 1 : h - 1;
		for (x = 0; x < w; x++) {
			int xl = x > 0 ? x - 1 : 0, xr = x < w - 1 ? x + 1 : w - 1;
			int rise = height[yd * w + xr] - height[yu * w + xl];
			u8 *d = p + AT(w, x, y);
			for (c = 0; c < 3; c++)
				d[c] = channel(d[c] + rise, d[3]);
		}
	}
	free(height);
}

/* in place: each channel becomes its complement (alpha - c, which is 255 - c on an opaque pixel) */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_negativeFilter2(JNIEnv *env, jclass cls,
		jobject buffer, jint w, jint h)
{
	u8 *p = pixels(env, buffer);
	int i, c, n = w * h;
	for (i = 0; i < n; i++, p += 4)
		for (c = 0; c < 3; c++)
			p[c] = channel(p[3] - p[c], p[3]);
}

/*
 * Enlarges the middle as a caricature does: a pixel at distance r from the centre shows the
 * source at r*r/ra, so the middle swells and the edge of the circle stays. A radius of 0 or less
 * takes the circle through the corner farthest from the centre, i.e. the whole picture.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_caricature2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h, jint cx, jint cy, jint ra)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y;
	float r0 = (float) ra;
	if (ra <= 0) {
		float fx = (float) (cx > w - 1 - cx ? cx : w - 1 - cx);
		float fy = (float) (cy > h - 1 - cy ? cy : h - 1 - cy);
		r0 = sqrtf(fx * fx + fy * fy);
	}
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			float dx = (float) (x - cx), dy = (float) (y - cy);
			float r = sqrtf(dx * dx + dy * dy), k = 1.0f;
			if (r < r0 && r0 > 0.0f)
				k = r / r0;
			sample(src, dst + AT(w, x, y), w, h, cx + dx * k, cy + dy * k);
		}
	}
}

/*
 * A fish-eye lens of radius ra at (cx, cy): the disc shows the picture as on a half sphere, the
 * middle magnified (by pi/2) and the rim squeezed. A pixel at distance r shows the source at
 * ra*asin(r/ra)*2/pi. Outside the disc the picture stays.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_fishEye(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h, jint cx, jint cy, jint ra)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			float dx = (float) (x - cx), dy = (float) (y - cy);
			float r = sqrtf(dx * dx + dy * dy), k = 1.0f;
			if (r > 0.0f && r < ra)
				k = ra * asinf(r / ra) * 2.0f / PI / r;
			sample(src, dst + AT(w, x, y), w, h, cx + dx * k, cy + dy * k);
		}
	}
}

/*
 * Twists the disc of radius ra at (cx, cy): a pixel at distance r shows the source turned by
 * angle*(ra-r)/ra radians about the centre (the whole angle at the centre, none at the rim).
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_swirled2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h, jint cx, jint cy, jint ra, jfloat angle)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			float dx = (float) (x - cx), dy = (float) (y - cy);
			float r = sqrtf(dx * dx + dy * dy), t = 0.0f;
			if (r < ra)
				t = angle * (ra - r) / ra;
			sample(src, dst + AT(w, x, y), w, h,
					cx + dx * cosf(t) - dy * sinf(t), cy + dx * sinf(t) + dy * cosf(t));
		}
	}
}

/*
 * The picture as seen on an upright cylinder: column x shows the source column at the arc length
 * behind it, (w-1)/2 * (1 + asin(u)*2/pi) with u = x*2/(w-1) - 1, so the middle widens and the
 * sides narrow; the rows stay.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_cylinderMirror2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y;
	float half = (w - 1) / 2.0f;
	for (x = 0; x < w; x++) {
		float u = half > 0.0f ? x / half - 1.0f : 0.0f;
		float xs = half * (1.0f + asinf(u > 1.0f ? 1.0f : u) * 2.0f / PI);
		for (y = 0; y < h; y++)
			sample(src, dst + AT(w, x, y), w, h, xs, (float) y);
	}
}

/* the source offset of a pixel behind ribbed glass: each GLASS_STEP strip shows twice its width */
static int glassShift(int v)
{
	return v % GLASS_STEP - GLASS_STEP / 2;
}

/*
 * In place. Reeded bathroom glass: upright ribs GLASS_STEP pixels wide, column x showing the
 * source column x + (x % GLASS_STEP) - GLASS_STEP/2 of its row (the edge column outside).
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_bathroom12(JNIEnv *env, jclass cls,
		jobject buffer, jint w, jint h)
{
	u8 *p = pixels(env, buffer);
	int x, y;
	u8 *row = (u8 *) malloc(w * 4);
	if (row == NULL)
		return;
	for (y = 0; y < h; y++) {
		memcpy(row, p + AT(w, 0, y), w * 4);
		for (x = 0; x < w; x++)
			memcpy(p + AT(w, x, y), row + (clampInt(x + glassShift(x), 0, w - 1) << 2), 4);
	}
	free(row);
}

/*
 * Bathroom glass blocks: the same shift as bathroom12 across and down, so each GLASS_STEP square
 * shows a square twice its size.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_bathroom22(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			sample(src, dst + AT(w, x, y), w, h, (float) (x + glassShift(x)), (float) (y + glassShift(y)));
}

/*
 * Oil painting: the pixels within OIL_RADIUS are sorted into OIL_LEVELS brightness levels, and
 * the pixel takes the mean colour of the level most of them share (the darker one on a tie).
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_oilFilter2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y, i, j, c, l;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int count[OIL_LEVELS], sum[OIL_LEVELS][4], best = 0;
			u8 *d = dst + AT(w, x, y);
			memset(count, 0, sizeof(count));
			memset(sum, 0, sizeof(sum));
			for (j = y - OIL_RADIUS; j <= y + OIL_RADIUS; j++) {
				if (j < 0 || j >= h)
					continue;
				for (i = x - OIL_RADIUS; i <= x + OIL_RADIUS; i++) {
					const u8 *s;
					if (i < 0 || i >= w)
						continue;
					s = src + AT(w, i, j);
					l = (s[0] + s[1] + s[2]) * OIL_LEVELS / (3 * 256);
					count[l]++;
					for (c = 0; c < 4; c++)
						sum[l][c] += s[c];
				}
			}
			for (l = 1; l < OIL_LEVELS; l++)
				if (count[l] > count[best])
					best = l;
			for (c = 0; c < 4; c++)
				d[c] = (u8) ((sum[best][c] + count[best] / 2) / count[best]);
		}
	}
}

/*
 * Slants the picture: row y moves left by (y - h/2)/SHEAR_SLOPE pixels (rows above the middle
 * move right), and what comes in from outside is opaque black.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_shearFilter2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y;
	static const u8 black[4] = {0, 0, 0, 255};
	for (y = 0; y < h; y++) {
		int shift = (y - h / 2) / SHEAR_SLOPE;
		for (x = 0; x < w; x++) {
			int xs = x + shift;
			memcpy(dst + AT(w, x, y), xs >= 0 && xs < w ? src + AT(w, xs, y) : black, 4);
		}
	}
}

/* solarization: every channel above 127 is turned over (255 - c), the darker ones stay */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_solarizationFilter(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h)
{
	u8 *s = pixels(env, srcBuffer), *d = pixels(env, dstBuffer);
	int i, c, n = w * h;
	for (i = 0; i < n; i++, s += 4, d += 4) {
		for (c = 0; c < 3; c++)
			d[c] = channel(s[c] > 127 ? 255 - s[c] : s[c], s[3]);
		d[3] = s[3];
	}
}

/* each channel becomes the pixel's luma */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_grayscale(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h)
{
	u8 *s = pixels(env, srcBuffer), *d = pixels(env, dstBuffer);
	int i, n = w * h;
	for (i = 0; i < n; i++, s += 4, d += 4) {
		u8 y = channel(luma(s), s[3]);
		d[0] = d[1] = d[2] = y;
		d[3] = s[3];
	}
}

/*
 * A 3x3 convolution: filterMatrix row by row from the upper left neighbour, the weighted sum
 * divided by koef plus bias, per colour channel; the edge pixels repeat outside the image.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_convolution2(JNIEnv *env, jclass cls,
		jobject srcBuffer, jobject dstBuffer, jint w, jint h, jintArray filterMatrix, jint koef, jint bias)
{
	u8 *src = pixels(env, srcBuffer), *dst = pixels(env, dstBuffer);
	int x, y, i, j, c;
	jint m[9];
	(*env)->GetIntArrayRegion(env, filterMatrix, 0, 9, m);
	if ((*env)->ExceptionCheck(env))
		return;
	if (koef == 0)
		koef = 1;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int sum[3] = {0, 0, 0};
			u8 *d = dst + AT(w, x, y);
			for (j = -1; j <= 1; j++) {
				for (i = -1; i <= 1; i++) {
					const u8 *s = src + AT(w, clampInt(x + i, 0, w - 1), clampInt(y + j, 0, h - 1));
					int k = m[(j + 1) * 3 + i + 1];
					for (c = 0; c < 3; c++)
						sum[c] += k * s[c];
				}
			}
			d[3] = src[AT(w, x, y) + 3];
			for (c = 0; c < 3; c++)
				d[c] = channel(sum[c] / koef + bias, d[3]);
		}
	}
}

/* in place: each channel c becomes 255 * (c/255)^gamma, so a gamma below 1 lightens */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_gammaCorrection(JNIEnv *env, jclass cls,
		jobject buffer, jint w, jint h, jfloat gamma)
{
	u8 *p = pixels(env, buffer);
	u8 gammaTable[256];
	int i, c, n = w * h;
	for (i = 0; i < 256; i++)
		gammaTable[i] = (u8) clampInt(nearest(255.0f * powf(i / 255.0f, gamma)), 0, 255);
	for (i = 0; i < n; i++, p += 4)
		for (c = 0; c < 3; c++)
			p[c] = channel(gammaTable[p[c]], p[3]);
}

/*
 * In place. The picture melts down: every column hangs from the top row and stretches by its own
 * drop of up to h/4 pixels, so row y shows the source row y - y*drop/h of its column and the
 * bottom of the column runs off. The drops come from a fixed pseudo-random sequence.
 */
JNIEXPORT void JNICALL Java_com_taldetor_android_photo_imgop_ImageOp_meltFilter(JNIEnv *env, jclass cls,
		jobject buffer, jint w, jint h)
{
	u8 *p = pixels(env, buffer);
	unsigned int seed = 1;
	int x, y;
	for (x = 0; x < w; x++) {
		int drop;
		seed = seed * 1103515245u + 12345u;
		drop = (int) ((seed >> 16) % (unsigned int) (h / 4 + 1));
		/* from the bottom up, so each row still reads an unchanged row at or above it */
		for (y = h - 1; y >= 0; y--)
			memmove(p + AT(w, x, y), p + AT(w, x, y - y * drop / h), 4);
	}
}
