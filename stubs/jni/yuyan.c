/*
 * Stand-in for the native fisheye library (libyuyan.so) behind com.zenratro.yuyan.ImageProc, with
 * only the natives that YuYanOperate calls. It does the work on real pixels (ARGB ints):
 * - a handle holds the square fisheye image of side length, centre c = length / 2, radius c;
 * - a part view is length / 3 wide and length / 3 * y2xRatio high, for both camera directions;
 * - a down-facing camera's part view is the 90-degree sector centred on centreAngle, its top row at
 *   radius py; up and down move py within [0, length / 2];
 * - a forward-facing camera's part view is a window of the fisheye dewarped to a length x length
 *   equirectangular view, px and py its distance from the right and bottom edges; left2 and up2
 *   move it up to length - the view's size, right2 and down2 back to 0;
 * - the panorama unrolls the circle into 2 * length x length / 2.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define BLACK ((jint)0xff000000)
#define BRIGHT 32

typedef struct { int length; jint *px; } Img;

static jint sample(Img *m, double x, double y)
{
    int ix = (int)floor(x + 0.5), iy = (int)floor(y + 0.5);
    double c = m->length / 2.0, dx = ix + 0.5 - c, dy = iy + 0.5 - c;
    if (ix < 0 || iy < 0 || ix >= m->length || iy >= m->length || dx * dx + dy * dy > c * c)
        return BLACK;
    return m->px[iy * m->length + ix];
}

static void set_long(JNIEnv *env, jobject boxed, jlong v)
{
    jclass cls = (*env)->GetObjectClass(env, boxed);
    (*env)->SetLongField(env, boxed, (*env)->GetFieldID(env, cls, "value", "J"), v);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_float(JNIEnv *env, jobject boxed, jfloat v)
{
    jclass cls = (*env)->GetObjectClass(env, boxed);
    (*env)->SetFloatField(env, boxed, (*env)->GetFieldID(env, cls, "value", "F"), v);
    (*env)->DeleteLocalRef(env, cls);
}

/* Writes the clamped offset into the boxed Long; 0 when the move hit the edge, else 1. */
static jint move(JNIEnv *env, jobject boxed, long pos, long lo, long hi)
{
    int inside = pos > lo && pos < hi;
    set_long(env, boxed, pos < lo ? lo : pos > hi ? hi : pos);
    return inside;
}

static int part_width(int length) { return length / 3 > 0 ? length / 3 : 1; }
static int part_height(int length, float ratio) { return (int)(part_width(length) * ratio) > 0 ? (int)(part_width(length) * ratio) : 1; }

JNIEXPORT void JNICALL Java_com_zenratro_yuyan_ImageProc_getEffectiveRect(JNIEnv *env, jclass cls, jintArray src, jint w, jint h, jintArray rst)
{
    jint *p = (*env)->GetIntArrayElements(env, src, NULL);
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            jint v = p[y * w + x];
            if ((v >> 16 & 255) > BRIGHT || (v >> 8 & 255) > BRIGHT || (v & 255) > BRIGHT) {
                x0 = x < x0 ? x : x0;
                y0 = y < y0 ? y : y0;
                x1 = x > x1 ? x : x1;
                y1 = y > y1 ? y : y1;
            }
        }
    (*env)->ReleaseIntArrayElements(env, src, p, JNI_ABORT);
    jint r[4] = {0, 0, w, h};
    if (x1 >= 0) {
        r[0] = x0;
        r[1] = y0;
        r[2] = x1 - x0 + 1;
        r[3] = y1 - y0 + 1;
    }
    (*env)->SetIntArrayRegion(env, rst, 0, 4, r);
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_getEffectiveImgSize(JNIEnv *env, jclass cls, jintArray rst, jintArray rect)
{
    jint r[4];
    (*env)->GetIntArrayRegion(env, rst, 0, 4, r);
    int length = ((r[2] > r[3] ? r[2] : r[3]) + 1) & ~1;
    jint sq[4] = {r[0] + r[2] / 2 - length / 2, r[1] + r[3] / 2 - length / 2, length, length};
    (*env)->SetIntArrayRegion(env, rect, 0, 4, sq);
    return length;
}

JNIEXPORT jlong JNICALL Java_com_zenratro_yuyan_ImageProc_getEffectiveImg(JNIEnv *env, jclass cls, jintArray src, jint w, jint h, jlong eff, jintArray rect, jint length, jintArray rect_new)
{
    Img *m = (Img *)(intptr_t)eff;
    jint sq[4];
    if (!m) {
        m = calloc(1, sizeof(Img));
        m->length = length;
        m->px = malloc(sizeof(jint) * length * length);
    }
    (*env)->GetIntArrayRegion(env, rect_new, 0, 4, sq);
    jint *p = (*env)->GetIntArrayElements(env, src, NULL);
    for (int y = 0; y < m->length; y++)
        for (int x = 0; x < m->length; x++) {
            int sx = sq[0] + x, sy = sq[1] + y;
            m->px[y * m->length + x] = sx >= 0 && sy >= 0 && sx < w && sy < h ? p[sy * w + sx] : BLACK;
        }
    (*env)->ReleaseIntArrayElements(env, src, p, JNI_ABORT);
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_com_zenratro_yuyan_ImageProc_releaseMat(JNIEnv *env, jclass cls, jlong eff)
{
    Img *m = (Img *)(intptr_t)eff;
    if (m) {
        free(m->px);
        free(m);
    }
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_getPartCorImgWidth(JNIEnv *env, jclass cls, jint length) { return part_width(length); }
JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_getPartCorImgWidth2(JNIEnv *env, jclass cls, jint length) { return part_width(length); }
JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_getPartCorImgHeight(JNIEnv *env, jclass cls, jint length, jfloat ratio) { return part_height(length, ratio); }
JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_getPartCorImgHeight2(JNIEnv *env, jclass cls, jint length, jfloat ratio) { return part_height(length, ratio); }
JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_getAllCorWidth2(JNIEnv *env, jclass cls, jint length) { return 2 * length; }
JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_getAllCorHeight2(JNIEnv *env, jclass cls, jint length) { return length / 2; }

/* The panorama's cos and sin of each column's azimuth, their addresses written into the Longs. */
JNIEXPORT void JNICALL Java_com_zenratro_yuyan_ImageProc_createTable2(JNIEnv *env, jclass cls, jlong eff, jobject cos_table, jobject sin_table)
{
    Img *m = (Img *)(intptr_t)eff;
    int w = 2 * m->length;
    float *c = malloc(sizeof(float) * w), *s = malloc(sizeof(float) * w);
    for (int x = 0; x < w; x++) {
        c[x] = cos(2 * M_PI * x / w);
        s[x] = sin(2 * M_PI * x / w);
    }
    set_long(env, cos_table, (jlong)(intptr_t)c);
    set_long(env, sin_table, (jlong)(intptr_t)s);
}

JNIEXPORT void JNICALL Java_com_zenratro_yuyan_ImageProc_allCorrection(JNIEnv *env, jclass cls, jlong eff, jint w, jint h, jintArray dst, jlong cos_table, jlong sin_table)
{
    Img *m = (Img *)(intptr_t)eff;
    float *c = (float *)(intptr_t)cos_table, *s = (float *)(intptr_t)sin_table;
    double r0 = m->length / 2.0;
    jint *d = malloc(sizeof(jint) * w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            double r = r0 * (1 - (double)y / h);
            d[y * w + x] = sample(m, r0 + r * c[x] - 0.5, r0 + r * s[x] - 0.5);
        }
    (*env)->SetIntArrayRegion(env, dst, 0, w * h, d);
    free(d);
}

JNIEXPORT void JNICALL Java_com_zenratro_yuyan_ImageProc_reversePartCorrection(JNIEnv *env, jclass cls, jlong eff, jintArray dst, jint py, jfloat angle, jfloat ratio)
{
    Img *m = (Img *)(intptr_t)eff;
    int w = part_width(m->length), h = part_height(m->length, ratio);
    double c = m->length / 2.0;
    jint *d = malloc(sizeof(jint) * w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            double a = (angle + ((x + 0.5) / w - 0.5) * 90) * M_PI / 180, r = py - y;
            d[y * w + x] = sample(m, c + r * cos(a) - 0.5, c + r * sin(a) - 0.5);
        }
    (*env)->SetIntArrayRegion(env, dst, 0, w * h, d);
    free(d);
}

JNIEXPORT void JNICALL Java_com_zenratro_yuyan_ImageProc_reversePartCorrection2(JNIEnv *env, jclass cls, jlong eff, jintArray dst, jint px, jint py, jint direction, jfloat ratio)
{
    Img *m = (Img *)(intptr_t)eff;
    int l = m->length, w = part_width(l), h = part_height(l, ratio);
    double c = l / 2.0;
    jint *d = malloc(sizeof(jint) * w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            /* longitude and latitude of the view's column and row, then the equidistant fisheye */
            double lon = ((x + l - px - w + 0.5) / l - 0.5) * M_PI, lat = (0.5 - (y + l - py - h + 0.5) / l) * M_PI;
            double dx = cos(lat) * sin(lon), dy = -sin(lat), dz = cos(lat) * cos(lon);
            double r = acos(dz > 1 ? 1 : dz) / (M_PI / 2) * c, a = atan2(dy, dx);
            d[y * w + x] = sample(m, c + r * cos(a) - 0.5, c + r * sin(a) - 0.5);
        }
    (*env)->SetIntArrayRegion(env, dst, 0, w * h, d);
    free(d);
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_up(JNIEnv *env, jclass cls, jobject ny, jint step, jint length, jint cor_height, jint cur)
{
    return move(env, ny, (long)cur + step, 0, length / 2);
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_down(JNIEnv *env, jclass cls, jobject ny, jint step, jint cur)
{
    return move(env, ny, (long)cur - step, 0, 0x7fffffff);
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_up2(JNIEnv *env, jclass cls, jobject ny, jint step, jint length, jint cor_height, jint cur)
{
    return move(env, ny, (long)cur + step, 0, length - cor_height);
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_down2(JNIEnv *env, jclass cls, jobject ny, jint step, jint cur)
{
    return move(env, ny, (long)cur - step, 0, 0x7fffffff);
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_left2(JNIEnv *env, jclass cls, jobject nx, jint step, jint length, jint cor_width, jint cur)
{
    return move(env, nx, (long)cur + step, 0, length - cor_width);
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_right2(JNIEnv *env, jclass cls, jobject nx, jint step, jint cur)
{
    return move(env, nx, (long)cur - step, 0, 0x7fffffff);
}

/* Turns the angle, wraps it into [0, 360) and writes it into the boxed Float. */
JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_left(JNIEnv *env, jclass cls, jobject angle, jfloat step, jfloat cur)
{
    set_float(env, angle, fmodf(fmodf(cur + step, 360) + 360, 360));
    return 1;
}

JNIEXPORT jint JNICALL Java_com_zenratro_yuyan_ImageProc_right(JNIEnv *env, jclass cls, jobject angle, jfloat step, jfloat cur)
{
    return Java_com_zenratro_yuyan_ImageProc_left(env, cls, angle, -step, cur);
}
