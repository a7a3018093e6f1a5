/*
 * Stand-in for the native glnk library (libglnk.so): the cameras, the P2P and cloud servers and
 * the video decoder that it talks to can't be had, so this plays their part on this machine, as
 * shared/DESIGN.md sets out. It only ever talks to 127.0.0.1.
 *
 * A stream unit is 00 00 00 01, "GLNK", width and height (u16 big-endian), frame number and
 * timestamp in ms (u32 big-endian). The stand-in camera makes 25 units a second; the stand-in
 * decoder turns a unit into an RGBA test pattern for the player's renderer.
 */
#include <arpa/inet.h>
#include <dirent.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FRAME_US 40000 /* 25 units a second */
#define UNIT_LEN 20
#define REC_MS 2000 /* the stand-in camera's recording */
#define REC_VERSION 2
#define POST_SIG "(Ljava/lang/Object;IIILjava/lang/Object;)V"

static JavaVM *g_vm;
static pthread_mutex_t g_mu; /* recursive; guards every native object */
#define LOCK() pthread_mutex_lock(&g_mu)
#define UNLOCK() pthread_mutex_unlock(&g_mu)

static jclass c_ds, c_vod, c_player, c_h26x, c_qiniu, c_alisrc, c_alicfg;
static jmethodID m_draw, m_weak_get;

/* ---------------------------------------------------------------- helpers */

/* Where postEventFromNative goes: the class's static method and the reference handed back. */
typedef struct { jclass cls; jmethodID mid; jobject ref; } Target;

static void target(JNIEnv *env, Target *t, jclass cls, jobject ref)
{
    t->cls = cls;
    t->mid = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", POST_SIG);
    t->ref = (*env)->NewGlobalRef(env, ref);
}

static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void post(JNIEnv *env, Target *t, int what, int arg1, int arg2, jobject obj)
{
    if (t && t->ref) {
        (*env)->CallStaticVoidMethod(env, t->cls, t->mid, t->ref, what, arg1, arg2, obj);
        check(env);
    }
}

static JNIEnv *attach(void)
{
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    return env;
}

static jfieldID ctx_field(JNIEnv *env, jobject o)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static void *get_ctx(JNIEnv *env, jobject o)
{
    return (void *)(intptr_t)(*env)->GetLongField(env, o, ctx_field(env, o));
}

static void set_ctx(JNIEnv *env, jobject o, void *p)
{
    (*env)->SetLongField(env, o, ctx_field(env, o), (jlong)(intptr_t)p);
}

static void jstr(JNIEnv *env, jstring s, char *out, size_t n)
{
    out[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static void jbytes(JNIEnv *env, jbyteArray a, char *out, size_t n)
{
    jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
    if (len > (jsize)n - 1)
        len = n - 1;
    if (len)
        (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)out);
    out[len] = 0;
}

/* A Java system property: the stand-ins' settings. */
static void prop(JNIEnv *env, const char *key, char *out, size_t n)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), k);
    jstr(env, v, out, n);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
    (*env)->DeleteLocalRef(env, sys);
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Ends a thread that runs while *run is set. Called without the lock held. */
static void stop_thread(pthread_t *th, int *on, volatile int *run)
{
    LOCK();
    int was = *on;
    *run = 0;
    *on = 0;
    UNLOCK();
    if (was && !pthread_equal(*th, pthread_self()))
        pthread_join(*th, NULL);
}

static unsigned be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static unsigned be32(const unsigned char *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

static void put32(unsigned char *p, unsigned v)
{
    p[0] = v >> 24;
    p[1] = v >> 16;
    p[2] = v >> 8;
    p[3] = v;
}

/* ---------------------------------------------------------------- objects */

typedef struct Player Player;
typedef struct Src Src;

typedef struct Chan { /* DataChannel: the link to one stand-in camera */
    int meta, byip, port, chno, stype, ntype, longconn;
    char id[256], user[256], pass[256]; /* id: the gid, or the ip given to setMetaData2 */
    Src *src;
    pthread_t th;
    int th_on, playback, pos, cur_stype, cur_ntype;
    volatile int run;
} Chan;

struct Src { /* every data source: GlnkDataSource, GlnkVodDataSource, H26xFileSource, Qiniu */
    Target ev;
    Chan *ch;
    Player *pl;
    char path[1024]; /* a file source's file */
    int qiniu, mode[4], talk[4], sync, tracktype, speed;
    double talkvol, trackvol;
    char model[128];
    FILE *rec;
};

struct Player {
    Target ev;
    Player *next;
    jobject renderer;
    Src *src;
    int started, paused, type, ctrl, pos, drawn;
    char local[1024], path[1024];
    pthread_t th;
    int th_on, seek;
    volatile int run;
};

static Player *g_players;

/* Posts to a data source, if there is one. */
static void post_src(JNIEnv *env, Src *s, int what, int arg1, int arg2, jobject obj)
{
    post(env, s ? &s->ev : NULL, what, arg1, arg2, obj);
}

static Player *find_player(jlong ctx)
{
    Player *p = g_players;
    while (p && p != (Player *)(intptr_t)ctx)
        p = p->next;
    return p;
}

/* ---------------------------------------------------------------- the stand-in decoder */

static void unit_info(const unsigned char *u, int len, int index, int *w, int *h, unsigned *fno, unsigned *ts)
{
    if (len >= 16 && !memcmp(u, "GLNK", 4)) {
        *w = be16(u + 4);
        *h = be16(u + 6);
        *fno = be32(u + 8);
        *ts = be32(u + 12);
    } else { /* a real H.264/H.265 unit */
        *w = 320;
        *h = 180;
        *fno = index;
        *ts = index * 40;
    }
}

/* Decodes one unit (start code left out) to a test pattern that moves with the frame number and
   hands it to the player's renderer while the player is started and not paused. */
static void decode(JNIEnv *env, Player *p, const unsigned char *u, int len, int index)
{
    int w, h;
    unsigned fno, ts;
    unit_info(u, len, index, &w, &h, &fno, &ts);
    p->pos = ts;
    if (!p->started || p->paused || !p->renderer)
        return;
    unsigned char *px = malloc((size_t)w * h * 4);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            unsigned char *d = px + 4 * (y * w + x);
            d[0] = x + fno * 4;
            d[1] = y + fno * 2;
            d[2] = x ^ y;
            d[3] = 255;
        }
    jbyteArray a = (*env)->NewByteArray(env, w * h * 4);
    (*env)->SetByteArrayRegion(env, a, 0, w * h * 4, (jbyte *)px);
    free(px);
    (*env)->CallVoidMethod(env, p->renderer, m_draw, a, w, h);
    check(env);
    (*env)->DeleteLocalRef(env, a);
    p->drawn++;
}

static int frame_us(Player *p)
{
    int c = p ? p->ctrl : 1;
    return c > 1 ? FRAME_US / c : c < -1 ? FRAME_US * -c : FRAME_US;
}

/* ---------------------------------------------------------------- files of units */

static unsigned char *read_all(const char *path, long *n)
{
    FILE *f = fopen(path, "rb");
    unsigned char *b = NULL;
    *n = 0;
    if (f && !fseek(f, 0, SEEK_END) && (*n = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET)) {
        b = malloc(*n + 1);
        if (fread(b, 1, *n, f) != (size_t)*n) {
            free(b);
            b = NULL;
        }
    }
    if (f)
        fclose(f);
    return b;
}

/* position of the next 00 00 01 at or after from, or -1 */
static long find_sc(const unsigned char *b, long n, long from)
{
    for (long j = from; j + 2 < n; j++)
        if (!b[j] && !b[j + 1] && b[j + 2] == 1)
            return j;
    return -1;
}

/* Splits an Annex-B buffer into its units, start codes left out. */
static int split_units(const unsigned char *b, long n, long **off, int **len)
{
    int k = 0, cap = 64;
    long j = find_sc(b, n, 0), i = j < 0 ? -1 : j + 3;
    *off = malloc(cap * sizeof(long));
    *len = malloc(cap * sizeof(int));
    while (i >= 0 && i < n) {
        long end;
        if (n - i >= 16 && !memcmp(b + i, "GLNK", 4)) {
            end = i + 16;
        } else {
            j = find_sc(b, n, i);
            end = j < 0 ? n : (j > i && !b[j - 1]) ? j - 1 : j; /* a 4-byte start code's zero */
        }
        if (k == cap) {
            cap *= 2;
            *off = realloc(*off, cap * sizeof(long));
            *len = realloc(*len, cap * sizeof(int));
        }
        (*off)[k] = i;
        (*len)[k++] = end - i;
        j = find_sc(b, n, end);
        i = j < 0 ? -1 : j + 3;
    }
    return k;
}

/* Plays p->path through the player at 25 units a second (faster or slower after setCtrlToJni),
   with the events through the player's data source: 61 on open, 62 a frame, 63 at the end, or 1
   at the end for a Qiniu source. It waits while the player is not started or paused. */
static void *file_thread(void *arg)
{
    Player *p = arg;
    JNIEnv *env = attach();
    long n, *off = NULL;
    int *len = NULL, count = 0, i = 0, w, h;
    unsigned fno, ts;
    unsigned char *b = read_all(p->path, &n);
    if (b)
        count = split_units(b, n, &off, &len);
    LOCK();
    post_src(env, p->src, 61, b ? 0 : -1, 25, NULL);
    while (b && p->run) {
        if (p->seek >= 0) {
            for (i = 0; i < count; i++) {
                unit_info(b + off[i], len[i], i, &w, &h, &fno, &ts);
                if (ts >= (unsigned)p->seek)
                    break;
            }
            p->seek = -1;
        }
        if (i >= count)
            break;
        int us = 10000;
        if (p->started && !p->paused) {
            decode(env, p, b + off[i], len[i], i);
            post_src(env, p->src, 62, p->pos, 0, NULL);
            i++;
            us = frame_us(p);
        }
        UNLOCK();
        usleep(us);
        LOCK();
    }
    if (p->run && p->src && p->src->qiniu)
        post_src(env, p->src, 1, b ? 0 : 1, 0, NULL);
    else if (p->run && b)
        post_src(env, p->src, 63, 0, 0, NULL);
    p->run = 0;
    UNLOCK();
    free(b);
    free(off);
    free(len);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void play_file(Player *p, const char *path, int from_ms)
{
    stop_thread(&p->th, &p->th_on, &p->run);
    LOCK();
    snprintf(p->path, sizeof p->path, "%s", path);
    p->seek = from_ms;
    p->run = 1;
    p->th_on = !pthread_create(&p->th, NULL, file_thread, p);
    UNLOCK();
}

/* ---------------------------------------------------------------- DataChannel and the camera */

static void *chan_thread(void *arg)
{
    Chan *c = arg;
    JNIEnv *env = attach();
    int live = !c->playback, w = c->cur_stype == 0 ? 320 : 160, h = w * 9 / 16;
    int bytes = 0, units = 0;
    unsigned fno = 0;
    long long last = now_ms();
    unsigned char u[UNIT_LEN] = {0, 0, 0, 1, 'G', 'L', 'N', 'K'};
    LOCK();
    if (live) {
        jstring ip = (*env)->NewStringUTF(env, c->byip ? c->id : "127.0.0.1");
        int ok = c->pass[0] != 0;
        post_src(env, c->src, 1, 0, 0, NULL);
        post_src(env, c->src, 2, c->cur_ntype, c->byip ? c->port : 0, ip);
        post_src(env, c->src, 5, ok, ok, NULL);
        (*env)->DeleteLocalRef(env, ip);
        if (!ok)
            c->run = 0;
    } else {
        post_src(env, c->src, 51, REC_VERSION << 16, 1, NULL);
    }
    while (c->run) {
        Src *s = c->src;
        Player *p = s ? s->pl : NULL;
        unsigned ts = live ? fno * 40 : (unsigned)c->pos;
        if (!live && ts >= REC_MS) {
            post_src(env, s, 59, 0, 0, NULL);
            break;
        }
        u[8] = w >> 8;
        u[9] = w;
        u[10] = h >> 8;
        u[11] = h;
        put32(u + 12, fno);
        put32(u + 16, ts);
        bytes += UNIT_LEN;
        units++;
        if (s && s->rec)
            fwrite(u, 1, UNIT_LEN, s->rec);
        if (p)
            decode(env, p, u + 4, UNIT_LEN - 4, fno);
        fno++;
        if (!live)
            c->pos += 40;
        if (now_ms() - last >= 1000) {
            post_src(env, s, 6, bytes, 0, NULL);
            post_src(env, s, 70, units, 0, NULL);
            post_src(env, s, 71, p ? p->drawn : 0, 0, NULL);
            if (p)
                p->drawn = 0;
            bytes = units = 0;
            last = now_ms();
        }
        int us = live ? FRAME_US : frame_us(p);
        UNLOCK();
        usleep(us);
        LOCK();
    }
    UNLOCK();
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static int chan_start(Chan *c, int playback, int stype, int ntype)
{
    if (!c || !c->meta)
        return -1;
    stop_thread(&c->th, &c->th_on, &c->run);
    LOCK();
    c->playback = playback;
    c->pos = 0;
    c->cur_stype = stype;
    c->cur_ntype = ntype;
    c->run = 1;
    c->th_on = !pthread_create(&c->th, NULL, chan_thread, c);
    UNLOCK();
    return c->th_on ? 0 : -1;
}

static void dc_setup(JNIEnv *env, jobject thiz, jint key)
{
    set_ctx(env, thiz, calloc(1, sizeof(Chan)));
}

static void dc_meta(Chan *c, int chno, int stype, int ntype)
{
    c->chno = chno;
    c->stype = stype;
    c->ntype = ntype;
    c->meta = 1;
}

static jint dc_setMetaData(JNIEnv *env, jobject thiz, jbyteArray id, jbyteArray user, jbyteArray pass, jint chno, jint stype, jint ntype)
{
    Chan *c = get_ctx(env, thiz);
    if (!c)
        return -1;
    LOCK();
    jbytes(env, id, c->id, sizeof c->id);
    jbytes(env, user, c->user, sizeof c->user);
    jbytes(env, pass, c->pass, sizeof c->pass);
    c->byip = c->port = 0;
    dc_meta(c, chno, stype, ntype);
    UNLOCK();
    return 0;
}

static jint dc_setMetaData2(JNIEnv *env, jobject thiz, jstring ip, jint port, jbyteArray user, jbyteArray pass, jint chno, jint stype, jint ntype)
{
    Chan *c = get_ctx(env, thiz);
    if (!c)
        return -1;
    LOCK();
    jstr(env, ip, c->id, sizeof c->id);
    jbytes(env, user, c->user, sizeof c->user);
    jbytes(env, pass, c->pass, sizeof c->pass);
    c->byip = 1;
    c->port = port;
    dc_meta(c, chno, stype, ntype);
    UNLOCK();
    return 0;
}

static void map_put(JNIEnv *env, jobject map, jmethodID put, const char *key, jobject value)
{
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, value));
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, value);
}

static jobject dc_getDeviceInfo(JNIEnv *env, jobject thiz)
{
    Chan *c = get_ctx(env, thiz);
    if (!c || !c->meta)
        return NULL;
    jclass mc = (*env)->FindClass(env, "java/util/HashMap"), ic = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID put = (*env)->GetMethodID(env, mc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID box = (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;");
    jobject map = (*env)->NewObject(env, mc, (*env)->GetMethodID(env, mc, "<init>", "()V"));
    LOCK();
    map_put(env, map, put, c->byip ? "ip" : "gid", (*env)->NewStringUTF(env, c->id));
    map_put(env, map, put, "port", (*env)->CallStaticObjectMethod(env, ic, box, c->port));
    map_put(env, map, put, "channel", (*env)->CallStaticObjectMethod(env, ic, box, c->chno));
    map_put(env, map, put, "streamType", (*env)->CallStaticObjectMethod(env, ic, box, c->stype));
    map_put(env, map, put, "netType", (*env)->CallStaticObjectMethod(env, ic, box, c->ntype));
    UNLOCK();
    return map;
}

static jint dc_startStream(JNIEnv *env, jobject thiz, jint chno, jint stype, jint ntype)
{
    return chan_start(get_ctx(env, thiz), 0, stype, ntype);
}

static jint dc_stopStream(JNIEnv *env, jobject thiz)
{
    Chan *c = get_ctx(env, thiz);
    if (!c || !c->meta)
        return -1;
    stop_thread(&c->th, &c->th_on, &c->run);
    LOCK();
    post_src(env, c->src, 3, 0, 0, NULL);
    UNLOCK();
    return 0;
}

static void dc_release(JNIEnv *env, jobject thiz)
{
    Chan *c = get_ctx(env, thiz);
    if (!c)
        return;
    stop_thread(&c->th, &c->th_on, &c->run);
    LOCK();
    if (c->src && c->src->ch == c)
        c->src->ch = NULL;
    free(c);
    set_ctx(env, thiz, NULL);
    UNLOCK();
}

static void dc_setLongConnFlag(JNIEnv *env, jobject thiz, jint flag)
{
    Chan *c = get_ctx(env, thiz);
    if (c)
        c->longconn = flag;
}

/* ---------------------------------------------------------------- data sources */

static Src *src_new(JNIEnv *env, jobject thiz, jclass cls, jobject ref)
{
    Src *s = calloc(1, sizeof(Src));
    target(env, &s->ev, cls, ref);
    set_ctx(env, thiz, s);
    return s;
}

static void src_setup(JNIEnv *env, jobject thiz, jclass cls, jlong dc)
{
    Src *s = src_new(env, thiz, cls, thiz);
    LOCK();
    s->ch = (Chan *)(intptr_t)dc;
    if (s->ch)
        s->ch->src = s;
    UNLOCK();
}

static void ds_setup(JNIEnv *env, jobject thiz, jlong dc) { src_setup(env, thiz, c_ds, dc); }
static void vod_setup(JNIEnv *env, jobject thiz, jlong dc) { src_setup(env, thiz, c_vod, dc); }

static void src_release(JNIEnv *env, jobject thiz)
{
    Src *s = get_ctx(env, thiz);
    if (!s)
        return;
    LOCK();
    if (s->ch && s->ch->src == s)
        s->ch->src = NULL;
    if (s->pl && s->pl->src == s)
        s->pl->src = NULL;
    if (s->rec)
        fclose(s->rec);
    (*env)->DeleteGlobalRef(env, s->ev.ref);
    free(s);
    set_ctx(env, thiz, NULL);
    UNLOCK();
}

static jint src_setPlayerDataSource(JNIEnv *env, jobject thiz, jlong ctx)
{
    Src *s = get_ctx(env, thiz);
    LOCK();
    Player *p = find_player(ctx);
    if (s && p) {
        if (p->src && p->src != s)
            p->src->pl = NULL;
        if (s->pl && s->pl != p && s->pl->src == s)
            s->pl->src = NULL;
        p->src = s;
        s->pl = p;
    }
    UNLOCK();
    return s && p ? 0 : -1;
}

static jint src_startTalking(JNIEnv *env, jobject thiz, jint dir)
{
    Src *s = get_ctx(env, thiz);
    if (!s)
        return -1;
    LOCK();
    s->talk[dir & 3] = 1;
    post(env, &s->ev, 9, 0, 0, NULL);
    UNLOCK();
    return 0;
}

static jboolean src_isTalking(JNIEnv *env, jobject thiz, jint dir)
{
    Src *s = get_ctx(env, thiz);
    return s && s->talk[dir & 3];
}

static jint src_stopTalking(JNIEnv *env, jobject thiz, jint dir)
{
    Src *s = get_ctx(env, thiz);
    if (!s)
        return -1;
    s->talk[dir & 3] = 0;
    return 0;
}

static jint src_getAudioMode(JNIEnv *env, jobject thiz, jint dir)
{
    Src *s = get_ctx(env, thiz);
    return s ? s->mode[dir & 3] : -1;
}

static jint src_setAudioMode(JNIEnv *env, jobject thiz, jint dir, jint mode)
{
    Src *s = get_ctx(env, thiz);
    if (!s)
        return -1;
    s->mode[dir & 3] = mode;
    return 0;
}

static jint src_startRecording(JNIEnv *env, jobject thiz, jstring path, jint type)
{
    Src *s = get_ctx(env, thiz);
    char name[1024];
    if (!s)
        return -1;
    jstr(env, path, name, sizeof name);
    FILE *f = fopen(name, "wb");
    if (!f)
        return -1;
    LOCK();
    if (s->rec)
        fclose(s->rec);
    s->rec = f;
    UNLOCK();
    return 0;
}

static jboolean src_isRecording(JNIEnv *env, jobject thiz, jint type)
{
    Src *s = get_ctx(env, thiz);
    return s && s->rec;
}

static void src_stopRecording(JNIEnv *env, jobject thiz, jint type)
{
    Src *s = get_ctx(env, thiz);
    LOCK();
    if (s && s->rec) {
        fclose(s->rec);
        s->rec = NULL;
    }
    UNLOCK();
}

/* The camera's recording: 51, REC_MS of units from the seek position, then 59. */
static jint src_remoteFileRequest(JNIEnv *env, jobject thiz, jstring start)
{
    Src *s = get_ctx(env, thiz);
    Chan *c = s ? s->ch : NULL;
    return c ? chan_start(c, 1, c->stype, c->ntype) : -1;
}

static jint ds_remoteFileRequest2(JNIEnv *env, jobject thiz, jint y, jint mo, jint d, jint h, jint mi, jint sec)
{
    return src_remoteFileRequest(env, thiz, NULL);
}

static jint ds_getDevRecVersion(JNIEnv *env, jobject thiz)
{
    Src *s = get_ctx(env, thiz);
    return s && s->ch && s->ch->meta ? REC_VERSION : -1;
}

static jint ds_seekTo(JNIEnv *env, jobject thiz, jint sec)
{
    Src *s = get_ctx(env, thiz);
    if (!s || !s->ch)
        return -1;
    s->ch->pos = sec < 0 ? 0 : sec * 1000 > REC_MS ? REC_MS : sec * 1000;
    return 0;
}

static jint ds_getDuration(JNIEnv *env, jobject thiz)
{
    return REC_MS / 1000;
}

static void h26x_setup(JNIEnv *env, jobject thiz, jobject weak, jstring file, jint type)
{
    Src *s = src_new(env, thiz, c_h26x, weak);
    jstr(env, file, s->path, sizeof s->path);
}

/* Ends the file that the source's player plays from this source. */
static void file_stop(JNIEnv *env, jobject thiz)
{
    Src *s = get_ctx(env, thiz);
    Player *p = s ? s->pl : NULL;
    if (p)
        stop_thread(&p->th, &p->th_on, &p->run);
}

static void file_release(JNIEnv *env, jobject thiz)
{
    file_stop(env, thiz);
    src_release(env, thiz);
}

static jint ds_speed(JNIEnv *env, jobject thiz, jint remote, jint speed)
{
    Src *s = get_ctx(env, thiz);
    if (!s)
        return -1;
    s->speed = speed;
    return 0;
}

static void ds_setPhoneModel(JNIEnv *env, jobject thiz, jstring model)
{
    Src *s = get_ctx(env, thiz);
    if (s)
        jstr(env, model, s->model, sizeof s->model);
}

static void ds_setSynchroSwitch(JNIEnv *env, jobject thiz, jint on)
{
    Src *s = get_ctx(env, thiz);
    if (s)
        s->sync = on;
}

static jint ds_getSynchroSwitch(JNIEnv *env, jobject thiz)
{
    Src *s = get_ctx(env, thiz);
    return s ? s->sync : -1;
}

static void ds_setTalkVolue(JNIEnv *env, jobject thiz, jdouble vol)
{
    Src *s = get_ctx(env, thiz);
    if (s)
        s->talkvol = vol;
}

static void ds_setTrackVolue(JNIEnv *env, jobject thiz, jdouble vol)
{
    Src *s = get_ctx(env, thiz);
    if (s)
        s->trackvol = vol;
}

static void ds_setTrackType(JNIEnv *env, jobject thiz, jint type)
{
    Src *s = get_ctx(env, thiz);
    if (s)
        s->tracktype = type;
}

/* ---------------------------------------------------------------- GlnkPlayer and ViewRenderer */

static void pl_setup(JNIEnv *env, jobject thiz, jobject weak)
{
    Player *p = calloc(1, sizeof(Player));
    target(env, &p->ev, c_player, weak);
    p->ctrl = 1;
    p->seek = -1;
    LOCK();
    p->next = g_players;
    g_players = p;
    UNLOCK();
    set_ctx(env, thiz, p);
}

static void pl_prepare(JNIEnv *env, jobject thiz)
{
}

static void pl_start(JNIEnv *env, jobject thiz)
{
    Player *p = get_ctx(env, thiz);
    if (!p)
        return;
    char path[1024] = "";
    LOCK();
    p->started = 1;
    p->paused = 0;
    if (!p->run && p->local[0])
        snprintf(path, sizeof path, "%s", p->local);
    else if (!p->run && p->src && !p->src->qiniu)
        snprintf(path, sizeof path, "%s", p->src->path);
    UNLOCK();
    if (path[0])
        play_file(p, path, -1);
}

static void pl_stop(JNIEnv *env, jobject thiz)
{
    Player *p = get_ctx(env, thiz);
    if (!p)
        return;
    stop_thread(&p->th, &p->th_on, &p->run);
    p->started = 0;
}

static void pl_setLocalFilePath(JNIEnv *env, jobject thiz, jstring path)
{
    Player *p = get_ctx(env, thiz);
    if (p)
        jstr(env, path, p->local, sizeof p->local);
}

static void pl_seekTo(JNIEnv *env, jobject thiz, jint ms)
{
    Player *p = get_ctx(env, thiz);
    if (p)
        p->seek = ms;
}

static jboolean pl_isPlaying(JNIEnv *env, jobject thiz)
{
    Player *p = get_ctx(env, thiz);
    return p && p->started && !p->paused;
}

static void pl_release(JNIEnv *env, jobject thiz)
{
    Player *p = get_ctx(env, thiz);
    if (!p)
        return;
    stop_thread(&p->th, &p->th_on, &p->run);
    LOCK();
    Player **pp = &g_players;
    while (*pp != p)
        pp = &(*pp)->next;
    *pp = p->next;
    if (p->src)
        p->src->pl = NULL;
    if (p->renderer)
        (*env)->DeleteGlobalRef(env, p->renderer);
    (*env)->DeleteGlobalRef(env, p->ev.ref);
    free(p);
    set_ctx(env, thiz, NULL);
    UNLOCK();
}

static void pl_setCtrlToJni(JNIEnv *env, jobject thiz, jint value)
{
    Player *p = get_ctx(env, thiz);
    if (p)
        p->ctrl = value;
}

static jint pl_getCurrentPosition(JNIEnv *env, jobject thiz)
{
    Player *p = get_ctx(env, thiz);
    return p ? p->pos : 0;
}

static jint pl_pause(JNIEnv *env, jobject thiz)
{
    Player *p = get_ctx(env, thiz);
    if (!p)
        return -1;
    p->paused = 1;
    return 0;
}

static jint pl_resume(JNIEnv *env, jobject thiz)
{
    Player *p = get_ctx(env, thiz);
    if (!p)
        return -1;
    p->paused = 0;
    return 0;
}

static void pl_setPlayerType(JNIEnv *env, jobject thiz, jint type)
{
    Player *p = get_ctx(env, thiz);
    if (p)
        p->type = type;
}

static jint vr_setRenderer(JNIEnv *env, jobject thiz, jlong ctx)
{
    LOCK();
    Player *p = find_player(ctx);
    if (p) {
        if (p->renderer)
            (*env)->DeleteGlobalRef(env, p->renderer);
        p->renderer = (*env)->NewGlobalRef(env, thiz);
    }
    UNLOCK();
    return p ? 0 : -1;
}

static void vr_removeRenderer(JNIEnv *env, jobject thiz, jlong ctx)
{
    LOCK();
    Player *p = find_player(ctx);
    if (p && p->renderer && (*env)->IsSameObject(env, p->renderer, thiz)) {
        (*env)->DeleteGlobalRef(env, p->renderer);
        p->renderer = NULL;
    }
    UNLOCK();
}

/* ---------------------------------------------------------------- the cloud folder */

/* <cloud>/<gid>, or <cloud>/<gid>/<name>; the cloud is the folder that glnk.stub.cloud names. */
static void cloud_path(JNIEnv *env, char *out, size_t n, jstring gid, jstring name)
{
    char root[512], g[256], f[256];
    prop(env, "glnk.stub.cloud", root, sizeof root);
    jstr(env, gid, g, sizeof g);
    jstr(env, name, f, sizeof f);
    snprintf(out, n, name ? "%s/%s/%s" : "%s/%s", root, g, f);
}

typedef struct { char name[256]; long size; time_t time; } Entry;

static int by_name(const void *a, const void *b)
{
    return strcmp(((const Entry *)a)->name, ((const Entry *)b)->name);
}

/* The files of a folder, sorted by name; -1 when it can't be read. */
static int list_dir(const char *dir, Entry **out)
{
    DIR *d = opendir(dir);
    struct dirent *de;
    struct stat st;
    char path[1600];
    int n = 0, cap = 16;
    if (!d)
        return -1;
    *out = malloc(cap * sizeof(Entry));
    while ((de = readdir(d))) {
        snprintf(path, sizeof path, "%s/%s", dir, de->d_name);
        if (de->d_name[0] == '.' || stat(path, &st) || !S_ISREG(st.st_mode))
            continue;
        if (n == cap)
            *out = realloc(*out, (cap *= 2) * sizeof(Entry));
        snprintf((*out)[n].name, sizeof(*out)[n].name, "%s", de->d_name);
        (*out)[n].size = st.st_size;
        (*out)[n++].time = st.st_mtime;
    }
    closedir(d);
    qsort(*out, n, sizeof(Entry), by_name);
    return n;
}

static const char *mime_type(const char *name)
{
    static const char *types[][2] = {{".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"},
                                     {".mp4", "video/mp4"}, {".h264", "video/h264"}, {".h265", "video/h265"}};
    const char *dot = strrchr(name, '.');
    for (size_t i = 0; dot && i < sizeof types / sizeof types[0]; i++)
        if (!strcasecmp(dot, types[i][0]))
            return types[i][1];
    return "application/octet-stream";
}

static int is_picture(const char *name)
{
    const char *dot = strrchr(name, '.');
    return dot && (!strcasecmp(dot, ".jpg") || !strcasecmp(dot, ".png"));
}

static jbyteArray byte_array(JNIEnv *env, const void *data, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, data);
    return a;
}

/* GlnkCloud: the file list of a gid between the begin and end times */
typedef struct { time_t begin, end; } Cloud;

static void cloud_setup(JNIEnv *env, jobject thiz, jobject weak)
{
    Cloud *c = calloc(1, sizeof(Cloud));
    c->end = (time_t)1 << 62;
    set_ctx(env, thiz, c);
}

static void cloud_release(JNIEnv *env, jobject thiz)
{
    free(get_ctx(env, thiz));
    set_ctx(env, thiz, NULL);
}

static jlong cloud_getHandler(JNIEnv *env, jobject thiz)
{
    return (jlong)(intptr_t)get_ctx(env, thiz);
}

static time_t utc(int y, int mo, int d, int h, int mi, int s)
{
    struct tm t = {.tm_year = y - 1900, .tm_mon = mo - 1, .tm_mday = d, .tm_hour = h, .tm_min = mi, .tm_sec = s};
    return timegm(&t);
}

static jint cloud_setBeginTime(JNIEnv *env, jobject thiz, jint y, jint mo, jint d, jint h, jint mi, jint s)
{
    Cloud *c = get_ctx(env, thiz);
    if (!c)
        return -1;
    c->begin = utc(y, mo, d, h, mi, s);
    return 0;
}

static jint cloud_setEndTime(JNIEnv *env, jobject thiz, jint y, jint mo, jint d, jint h, jint mi, jint s)
{
    Cloud *c = get_ctx(env, thiz);
    if (!c)
        return -1;
    c->end = utc(y, mo, d, h, mi, s);
    return 0;
}

static jint cloud_requestList(JNIEnv *env, jobject thiz, jstring gid, jint ch, jint ftype)
{
    Cloud *c = get_ctx(env, thiz);
    char dir[1024], path[1600], hash[17];
    Entry *e = NULL;
    if (!c || !gid)
        return -1;
    cloud_path(env, dir, sizeof dir, gid, NULL);
    int n = list_dir(dir, &e), count = 0;
    for (int i = 0; i < n; i++)
        count += e[i].time >= c->begin && e[i].time <= c->end;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID resp = (*env)->GetMethodID(env, cls, "_onResponse_", "(Ljava/lang/String;II)V");
    jmethodID item = (*env)->GetMethodID(env, cls, "_onListItem_", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;I)V");
    (*env)->CallVoidMethod(env, thiz, resp, gid, n < 0 ? -1 : 0, count);
    check(env);
    for (int i = 0; i < n; i++) {
        if (e[i].time < c->begin || e[i].time > c->end)
            continue;
        long len;
        unsigned long long h = 1469598103934665603ULL; /* FNV-1a of the file's bytes */
        snprintf(path, sizeof path, "%s/%s", dir, e[i].name);
        unsigned char *b = read_all(path, &len);
        for (long j = 0; b && j < len; j++)
            h = (h ^ b[j]) * 1099511628211ULL;
        free(b);
        snprintf(hash, sizeof hash, "%016llx", h);
        jstring jn = (*env)->NewStringUTF(env, e[i].name), jh = (*env)->NewStringUTF(env, hash);
        jstring jm = (*env)->NewStringUTF(env, mime_type(e[i].name));
        (*env)->CallVoidMethod(env, thiz, item, jn, jh, (jint)e[i].size, jm, (jint)e[i].time);
        check(env);
        (*env)->DeleteLocalRef(env, jn);
        (*env)->DeleteLocalRef(env, jh);
        (*env)->DeleteLocalRef(env, jm);
    }
    free(e);
    return n < 0 ? -1 : 0;
}

static void cloud_stopRequestList(JNIEnv *env, jobject thiz)
{
}

/* QiniuCloudDataSource: <cloud>/<uname>/<fname> played through the player like a local file */
static void qiniu_setup(JNIEnv *env, jobject thiz, jobject weak, jlong cloud)
{
    src_new(env, thiz, c_qiniu, weak)->qiniu = 1;
}

static jint qiniu_setMetaData(JNIEnv *env, jobject thiz, jstring uname, jstring fname, jstring fhash, jint fsize)
{
    Src *s = get_ctx(env, thiz);
    if (!s)
        return -1;
    cloud_path(env, s->path, sizeof s->path, uname, fname);
    return 0;
}

static jint qiniu_request(JNIEnv *env, jobject thiz, jint start_pos)
{
    Src *s = get_ctx(env, thiz);
    if (!s || !s->pl || !s->path[0])
        return -1;
    play_file(s->pl, s->path, start_pos);
    return 0;
}

/* GlnkAliOSSMgr: a gid's file names at or after a date, in pages */
typedef struct { Entry *e; int n, pos, page, pic; } Mgr;

static void mgr_setup(JNIEnv *env, jobject thiz, jobject weak)
{
    set_ctx(env, thiz, calloc(1, sizeof(Mgr)));
}

static jint mgr_stopFileListReq(JNIEnv *env, jobject thiz)
{
    Mgr *m = get_ctx(env, thiz);
    if (!m)
        return -1;
    free(m->e);
    m->e = NULL;
    return 0;
}

static void mgr_release(JNIEnv *env, jobject thiz)
{
    mgr_stopFileListReq(env, thiz);
    free(get_ctx(env, thiz));
    set_ctx(env, thiz, NULL);
}

static void mgr_resp(JNIEnv *env, jobject thiz, int result, int count, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "_onFileListResp_", "(IILjava/lang/String;)V"), result, count, jmsg);
    check(env);
    (*env)->DeleteLocalRef(env, jmsg);
    (*env)->DeleteLocalRef(env, cls);
}

static jint mgr_nextList(JNIEnv *env, jobject thiz)
{
    Mgr *m = get_ctx(env, thiz);
    if (!m || !m->e)
        return -1;
    int k = m->n - m->pos < m->page ? m->n - m->pos : m->page;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID item = (*env)->GetMethodID(env, cls, "_onFileListItem_", "(Ljava/lang/String;I)V");
    mgr_resp(env, thiz, 0, k, "ok");
    for (int i = m->pos; i < m->pos + k; i++) {
        jstring jn = (*env)->NewStringUTF(env, m->e[i].name);
        (*env)->CallVoidMethod(env, thiz, item, jn, (jint)m->e[i].size);
        check(env);
        (*env)->DeleteLocalRef(env, jn);
    }
    m->pos += k;
    return 0;
}

static jint mgr_requestFileList(JNIEnv *env, jobject thiz, jstring comid, jstring gid, jstring from, jint size)
{
    Mgr *m = get_ctx(env, thiz);
    char dir[1024], date[256];
    if (!m || !gid)
        return -1;
    mgr_stopFileListReq(env, thiz);
    cloud_path(env, dir, sizeof dir, gid, NULL);
    jstr(env, from, date, sizeof date);
    int n = list_dir(dir, &m->e);
    if (n < 0) {
        mgr_resp(env, thiz, -1, 0, "no such gid");
        return -1;
    }
    m->n = m->pos = 0;
    for (int i = 0; i < n; i++)
        if (strcmp(m->e[i].name, date) >= 0 && is_picture(m->e[i].name) == (m->pic == 1))
            m->e[m->n++] = m->e[i];
    m->page = size > 0 ? size : m->n;
    return mgr_nextList(env, thiz);
}

static void mgr_setGetPicFlag(JNIEnv *env, jobject thiz, jint flag)
{
    Mgr *m = get_ctx(env, thiz);
    if (m)
        m->pic = flag;
}

/* AliOSSSource and AliOSSConfigSource4: a cloud file, or a gid's file index, read on a thread */
typedef struct {
    Target ev;
    jmethodID len, data, fmt, video;
    char path[1024], prefix[256], pic_time[64];
    int raw, cfg, th_on;
    pthread_t th;
    volatile int run;
} Oss;

static void oss_setup(JNIEnv *env, jobject thiz, jclass cls, jobject weak)
{
    Oss *o = calloc(1, sizeof(Oss));
    target(env, &o->ev, cls, weak);
    o->len = (*env)->GetMethodID(env, cls, "_onFileLength_", "(I)V");
    o->data = (*env)->GetMethodID(env, cls, "_onFileData_", "([B)V");
    o->fmt = (*env)->GetMethodID(env, cls, "_onAVStreamFormat_", "([B)V");
    o->video = (*env)->GetMethodID(env, cls, "_onVideoData_", "([BIII)V");
    set_ctx(env, thiz, o);
}

static void ali_setup(JNIEnv *env, jobject thiz, jobject weak) { oss_setup(env, thiz, c_alisrc, weak); }
static void cfg_setup(JNIEnv *env, jobject thiz, jobject weak) { oss_setup(env, thiz, c_alicfg, weak); }

static void call_bytes(JNIEnv *env, jobject obj, jmethodID m, const void *data, int len)
{
    jbyteArray a = byte_array(env, data, len);
    (*env)->CallVoidMethod(env, obj, m, a);
    check(env);
    (*env)->DeleteLocalRef(env, a);
}

/* A config source hands on the gid's file index, "name size" a line for the names that start
   with the date; a file source the file, raw in pieces or as video units. Then 10 and 20. */
static void *oss_thread(void *arg)
{
    Oss *o = arg;
    JNIEnv *env = attach();
    jobject obj = (*env)->CallObjectMethod(env, o->ev.ref, m_weak_get);
    long n = 0, *off = NULL, sent = 0;
    int *len = NULL, result = -1;
    unsigned char *b = NULL;
    Entry *e = NULL;
    long long start = now_ms();
    if (obj && o->cfg) {
        int k = list_dir(o->path, &e), used = 0;
        char *lines = malloc(300 * (k > 0 ? k : 1));
        for (int i = 0; i < k; i++)
            if (!strncmp(e[i].name, o->prefix, strlen(o->prefix)))
                used += sprintf(lines + used, "%s %ld\n", e[i].name, e[i].size);
        if (k >= 0) {
            call_bytes(env, obj, o->data, lines, used);
            sent = used;
            result = 0;
        }
        free(lines);
    } else if (obj && (b = read_all(o->path, &n))) {
        result = 0;
        if (o->raw) {
            (*env)->CallVoidMethod(env, obj, o->len, (jint)n);
            check(env);
            for (long i = 0; i < n && o->run; i += 65536) {
                int k = n - i < 65536 ? n - i : 65536;
                call_bytes(env, obj, o->data, b + i, k);
                sent += k;
            }
        } else {
            int count = split_units(b, n, &off, &len), w, h;
            unsigned fno, ts;
            unsigned char *u = malloc(n + 4);
            call_bytes(env, obj, o->fmt, "video/h264", 10);
            for (int i = 0; i < count && o->run; i++) {
                unit_info(b + off[i], len[i], i, &w, &h, &fno, &ts);
                memcpy(u, "\0\0\0\1", 4);
                memcpy(u + 4, b + off[i], len[i]);
                jbyteArray a = byte_array(env, u, len[i] + 4);
                int key = len[i] >= 16 && !memcmp(b + off[i], "GLNK", 4) ? fno % 25 == 0 : (b[off[i]] & 0x1f) == 5;
                (*env)->CallVoidMethod(env, obj, o->video, a, (jint)fno, (jint)ts, key);
                check(env);
                (*env)->DeleteLocalRef(env, a);
                sent += len[i] + 4;
            }
            free(u);
        }
    }
    long long ms = now_ms() - start;
    post(env, &o->ev, 10, (int)(ms > 1000 ? sent * 1000 / ms : sent), 0, NULL);
    post(env, &o->ev, 20, result, 0, NULL);
    free(b);
    free(off);
    free(len);
    free(e);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static jint ali_setMetaData(JNIEnv *env, jobject thiz, jstring comid, jstring gid, jstring name, jboolean raw)
{
    Oss *o = get_ctx(env, thiz);
    if (!o)
        return -1;
    cloud_path(env, o->path, sizeof o->path, gid, name);
    o->raw = raw;
    return 0;
}

static jint ali_setPicBegTime(JNIEnv *env, jobject thiz, jstring time)
{
    Oss *o = get_ctx(env, thiz);
    if (!o)
        return -1;
    jstr(env, time, o->pic_time, sizeof o->pic_time);
    return 0;
}

static jint cfg_setMetaData(JNIEnv *env, jobject thiz, jstring gid, jint ch, jstring date, jint opt)
{
    Oss *o = get_ctx(env, thiz);
    if (!o)
        return -1;
    cloud_path(env, o->path, sizeof o->path, gid, NULL);
    jstr(env, date, o->prefix, sizeof o->prefix);
    o->cfg = 1;
    return 0;
}

static void oss_stop(JNIEnv *env, jobject thiz)
{
    Oss *o = get_ctx(env, thiz);
    if (o)
        stop_thread(&o->th, &o->th_on, &o->run);
}

static jint oss_start(JNIEnv *env, jobject thiz)
{
    Oss *o = get_ctx(env, thiz);
    if (!o || !o->path[0])
        return -1;
    oss_stop(env, thiz);
    LOCK();
    o->run = 1;
    o->th_on = !pthread_create(&o->th, NULL, oss_thread, o);
    UNLOCK();
    return o->th_on ? 0 : -1;
}

static void oss_release(JNIEnv *env, jobject thiz)
{
    Oss *o = get_ctx(env, thiz);
    if (!o)
        return;
    oss_stop(env, thiz);
    (*env)->DeleteGlobalRef(env, o->ev.ref);
    free(o);
    set_ctx(env, thiz, NULL);
}

/* ---------------------------------------------------------------- GlnkClient */

/* The stand-in auth server does not encrypt its replies. */
static jstring client_decStAuthInfoStr(JNIEnv *env, jobject thiz, jstring info, jint type)
{
    return info;
}

/* The storage-auth device list, one entry a gid. */
static struct { char gid[128], status[32], vas[32]; } g_devs[256];
static int g_ndevs;

static void client_setStAuthDevInfo(JNIEnv *env, jobject thiz, jstring gid, jstring status, jstring vas)
{
    char g[128];
    int i = 0;
    jstr(env, gid, g, sizeof g);
    LOCK();
    while (i < g_ndevs && strcmp(g_devs[i].gid, g))
        i++;
    if (i < 256) {
        g_ndevs += i == g_ndevs;
        strcpy(g_devs[i].gid, g);
        jstr(env, status, g_devs[i].status, sizeof g_devs[i].status);
        jstr(env, vas, g_devs[i].vas, sizeof g_devs[i].vas);
        fprintf(stderr, "glnk: storage-auth device %s status %s vas %s\n", g, g_devs[i].status, g_devs[i].vas);
    }
    UNLOCK();
}

/* ---------------------------------------------------------------- LanSearchIndep, CrashCatcher */

/* Probes UDP 127.0.0.1 at the port of glnk.stub.lan.port every interval for the searching time,
   reports each gid that answers once, then the end. */
typedef struct {
    jobject weak;
    jmethodID result, finish;
    int time_ms, interval_ms, port, th_on;
    pthread_t th;
    volatile int run;
} Lan;

static void *lan_thread(void *arg)
{
    Lan *l = arg;
    JNIEnv *env = attach();
    int fd = socket(AF_INET, SOCK_DGRAM, 0), nseen = 0;
    struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(l->port)}, from;
    struct timeval tv = {0, 20000};
    char seen[64][128], buf[128];
    long long end = now_ms() + l->time_ms, next = 0;
    to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    while (l->run && now_ms() < end) {
        if (now_ms() >= next) {
            sendto(fd, "GLNK-SEARCH", 11, 0, (struct sockaddr *)&to, sizeof to);
            next = now_ms() + l->interval_ms;
        }
        socklen_t size = sizeof from;
        ssize_t n = recvfrom(fd, buf, sizeof buf - 1, 0, (struct sockaddr *)&from, &size);
        int i = 0;
        if (n <= 0)
            continue;
        buf[n] = 0;
        while (i < nseen && strcmp(seen[i], buf))
            i++;
        if (i < nseen || nseen == 64)
            continue;
        strcpy(seen[nseen++], buf);
        jobject obj = (*env)->CallObjectMethod(env, l->weak, m_weak_get);
        jstring gid = (*env)->NewStringUTF(env, buf), ip = (*env)->NewStringUTF(env, inet_ntoa(from.sin_addr));
        if (obj)
            (*env)->CallVoidMethod(env, obj, l->result, gid, ip);
        check(env);
        (*env)->DeleteLocalRef(env, gid);
        (*env)->DeleteLocalRef(env, ip);
        (*env)->DeleteLocalRef(env, obj);
    }
    close(fd);
    jobject obj = (*env)->CallObjectMethod(env, l->weak, m_weak_get);
    if (obj)
        (*env)->CallVoidMethod(env, obj, l->finish);
    check(env);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void lan_setup(JNIEnv *env, jobject thiz, jobject weak)
{
    Lan *l = calloc(1, sizeof(Lan));
    jclass cls = (*env)->GetObjectClass(env, thiz);
    l->weak = (*env)->NewGlobalRef(env, weak);
    l->result = (*env)->GetMethodID(env, cls, "onLanSearchResult", "(Ljava/lang/String;Ljava/lang/String;)V");
    l->finish = (*env)->GetMethodID(env, cls, "onLanSearchFinish", "()V");
    set_ctx(env, thiz, l);
}

static jint lan_stop(JNIEnv *env, jobject thiz)
{
    Lan *l = get_ctx(env, thiz);
    if (!l)
        return -1;
    stop_thread(&l->th, &l->th_on, &l->run);
    return 0;
}

static jint lan_start(JNIEnv *env, jobject thiz, jint time_ms, jint interval_ms)
{
    Lan *l = get_ctx(env, thiz);
    char port[32];
    if (lan_stop(env, thiz))
        return -1;
    prop(env, "glnk.stub.lan.port", port, sizeof port);
    LOCK();
    l->port = port[0] ? atoi(port) : 18600;
    l->time_ms = time_ms > 0 ? time_ms : 3000;
    l->interval_ms = interval_ms > 0 ? interval_ms : 500;
    l->run = 1;
    l->th_on = !pthread_create(&l->th, NULL, lan_thread, l);
    UNLOCK();
    return l->th_on ? 0 : -1;
}

static void lan_release(JNIEnv *env, jobject thiz)
{
    Lan *l = get_ctx(env, thiz);
    if (lan_stop(env, thiz))
        return;
    (*env)->DeleteGlobalRef(env, l->weak);
    free(l);
    set_ctx(env, thiz, NULL);
}

/* A JVM owns the crash signals, so no handler is installed. */
static jint crash_setup(JNIEnv *env, jclass cls)
{
    return 0;
}

/* ---------------------------------------------------------------- registration */

#define N(name, sig, fn) {name, sig, (void *)fn}

static JNINativeMethod m_dc[] = {
    N("native_setup", "(I)V", dc_setup),
    N("setMetaData", "([B[B[BIII)I", dc_setMetaData),
    N("setMetaData2", "(Ljava/lang/String;I[B[BIII)I", dc_setMetaData2),
    N("getDeviceInfo", "()Ljava/util/HashMap;", dc_getDeviceInfo),
    N("startStream", "(III)I", dc_startStream),
    N("stopStream", "()I", dc_stopStream),
    N("release", "()V", dc_release),
    N("setLongConnFlag", "(I)V", dc_setLongConnFlag),
};

/* the natives that GlnkDataSource and GlnkVodDataSource share, then GlnkDataSource's own */
#define SRC_COMMON \
    N("native_release", "()V", src_release), \
    N("native_setPlayerDataSource", "(J)I", src_setPlayerDataSource), \
    N("native_startTalking", "(I)I", src_startTalking), \
    N("native_isTalking", "(I)Z", src_isTalking), \
    N("native_stopTalking", "(I)I", src_stopTalking), \
    N("native_getAudioMode", "(I)I", src_getAudioMode), \
    N("native_setAudioMode", "(II)I", src_setAudioMode), \
    N("native_startRecording", "(Ljava/lang/String;I)I", src_startRecording), \
    N("native_isRecording", "(I)Z", src_isRecording), \
    N("native_stopRecording", "(I)V", src_stopRecording), \
    N("native_remoteFileRequest", "(Ljava/lang/String;)I", src_remoteFileRequest)

static JNINativeMethod m_ds[] = {
    N("native_setup", "(J)V", ds_setup),
    SRC_COMMON,
    N("native_remoteFileRequest2", "(IIIIII)I", ds_remoteFileRequest2),
    N("native_getDevRecVersion", "()I", ds_getDevRecVersion),
    N("native_seekTo", "(I)I", ds_seekTo),
    N("native_getDuration", "()I", ds_getDuration),
    N("native_speed", "(II)I", ds_speed),
    N("native_setPhoneModel", "(Ljava/lang/String;)V", ds_setPhoneModel),
    N("native_setSynchroSwitch", "(I)V", ds_setSynchroSwitch),
    N("native_getSynchroSwitch", "()I", ds_getSynchroSwitch),
    N("native_setTalkVolue", "(D)V", ds_setTalkVolue),
    N("native_setTrackVolue", "(D)V", ds_setTrackVolue),
    N("native_setTrackType", "(I)V", ds_setTrackType),
};

static JNINativeMethod m_vod[] = {
    N("native_setup", "(J)V", vod_setup),
    SRC_COMMON,
};

static JNINativeMethod m_player[] = {
    N("native_setup", "(Ljava/lang/Object;)V", pl_setup),
    N("prepare", "()V", pl_prepare),
    N("_start", "()V", pl_start),
    N("_stop", "()V", pl_stop),
    N("isPlaying", "()Z", pl_isPlaying),
    N("_release", "()V", pl_release),
    N("native_setCtrlToJni", "(I)V", pl_setCtrlToJni),
    N("native_getCurrentPosition", "()I", pl_getCurrentPosition),
    N("native_pause", "()I", pl_pause),
    N("native_resume", "()I", pl_resume),
    N("native_setPlayerType", "(I)V", pl_setPlayerType),
    N("native_setLocalFilePath", "(Ljava/lang/String;)V", pl_setLocalFilePath),
    N("native_seekTo", "(I)V", pl_seekTo),
};

static JNINativeMethod m_h26x[] = {
    N("native_setup", "(Ljava/lang/Object;Ljava/lang/String;I)V", h26x_setup),
    N("native_release", "()V", file_release),
    N("native_setPlayerDataSource", "(J)I", src_setPlayerDataSource),
    N("native_stop", "()V", file_stop),
};

static JNINativeMethod m_renderer[] = {
    N("native_setPlayerRenderer", "(J)I", vr_setRenderer),
    N("native_removePlayerRenderer", "(J)V", vr_removeRenderer),
};

static JNINativeMethod m_qiniu[] = {
    N("native_setup", "(Ljava/lang/Object;J)V", qiniu_setup),
    N("native_release", "()V", file_release),
    N("native_setMetaData", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", qiniu_setMetaData),
    N("native_request", "(I)I", qiniu_request),
    N("native_setPlayerDataSource", "(J)I", src_setPlayerDataSource),
};

static JNINativeMethod m_cloud[] = {
    N("native_setup", "(Ljava/lang/Object;)V", cloud_setup),
    N("native_release", "()V", cloud_release),
    N("native_getCloudHandler", "()J", cloud_getHandler),
    N("native_setBeginTime", "(IIIIII)I", cloud_setBeginTime),
    N("native_setEndTime", "(IIIIII)I", cloud_setEndTime),
    N("native_requestList", "(Ljava/lang/String;II)I", cloud_requestList),
    N("native_stopRequestList", "()V", cloud_stopRequestList),
};

static JNINativeMethod m_mgr[] = {
    N("native_setup", "(Ljava/lang/Object;)V", mgr_setup),
    N("native_release", "()V", mgr_release),
    N("native_requestFileList", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", mgr_requestFileList),
    N("native_nextList", "()I", mgr_nextList),
    N("native_stopFileListReq", "()I", mgr_stopFileListReq),
    N("native_setGetPicFlag", "(I)V", mgr_setGetPicFlag),
};

static JNINativeMethod m_alisrc[] = {
    N("native_setup", "(Ljava/lang/Object;)V", ali_setup),
    N("native_release", "()V", oss_release),
    N("native_setMetaData", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)I", ali_setMetaData),
    N("native_setPicBegTime", "(Ljava/lang/String;)I", ali_setPicBegTime),
    N("native_start", "()I", oss_start),
    N("native_stop", "()V", oss_stop),
};

static JNINativeMethod m_alicfg[] = {
    N("native_setup", "(Ljava/lang/Object;)V", cfg_setup),
    N("native_release", "()V", oss_release),
    N("native_setMetaData", "(Ljava/lang/String;ILjava/lang/String;I)I", cfg_setMetaData),
    N("native_start", "()I", oss_start),
    N("native_stop", "()V", oss_stop),
};

static JNINativeMethod m_client[] = {
    N("decStAuthInfoStr", "(Ljava/lang/String;I)Ljava/lang/String;", client_decStAuthInfoStr),
    N("setStAuthDevInfo", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", client_setStAuthDevInfo),
};

static JNINativeMethod m_lan[] = {
    N("native_setup", "(Ljava/lang/Object;)V", lan_setup),
    N("native_release", "()V", lan_release),
    N("native_start", "(II)I", lan_start),
    N("native_stop", "()I", lan_stop),
};

static JNINativeMethod m_crash[] = {
    N("native_setup", "()I", crash_setup),
};

#define ENTRY(name, cls, table) {name, cls, table, sizeof(table) / sizeof(table[0])}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    static jclass c_dc, c_renderer, c_cloud, c_mgr, c_client, c_lan, c_crash;
    struct { const char *name; jclass *cls; JNINativeMethod *m; int n; } reg[] = {
        ENTRY("glnk/client/DataChannel", &c_dc, m_dc),
        ENTRY("glnk/client/GlnkClient", &c_client, m_client),
        ENTRY("glnk/media/GlnkDataSource", &c_ds, m_ds),
        ENTRY("glnk/media/GlnkVodDataSource", &c_vod, m_vod),
        ENTRY("glnk/media/GlnkPlayer", &c_player, m_player),
        ENTRY("glnk/media/ViewRenderer", &c_renderer, m_renderer),
        ENTRY("glnk/media/H26xFileSource", &c_h26x, m_h26x),
        ENTRY("glnk/media/QiniuCloudDataSource", &c_qiniu, m_qiniu),
        ENTRY("glnk/cloud/GlnkCloud", &c_cloud, m_cloud),
        ENTRY("glnk/cloud/GlnkAliOSSMgr", &c_mgr, m_mgr),
        ENTRY("glnk/cloud/AliOSSSource", &c_alisrc, m_alisrc),
        ENTRY("glnk/cloud/AliOSSConfigSource4", &c_alicfg, m_alicfg),
        ENTRY("glnk/client/indep/LanSearchIndep", &c_lan, m_lan),
        ENTRY("glnk/utils/CrashCatcher", &c_crash, m_crash),
    };
    JNIEnv *env;
    pthread_mutexattr_t attr;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_mu, &attr);
    for (size_t i = 0; i < sizeof reg / sizeof reg[0]; i++) {
        jclass cls = (*env)->FindClass(env, reg[i].name);
        if (!cls || (*env)->RegisterNatives(env, cls, reg[i].m, reg[i].n) != 0)
            return JNI_ERR;
        *reg[i].cls = (*env)->NewGlobalRef(env, cls);
    }
    m_weak_get = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/ref/WeakReference"), "get", "()Ljava/lang/Object;");
    m_draw = (*env)->GetMethodID(env, (*env)->FindClass(env, "glnk/media/VideoRenderer"), "drawData", "([BII)V");
    return JNI_VERSION_1_6;
}
