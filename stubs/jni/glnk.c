/*
 * Stand-in for the native glnk library (libglnk.so): the cameras, the P2P and cloud servers and
 * the video decoder that it talks to can't be had, so this plays their part on this machine, as
 * shared/DESIGN.md sets out. It only ever talks to 127.0.0.1.
 *
 * A stream unit is 00 00 00 01, "GLNK", width and height (u16 big-endian), frame number and
 * timestamp in ms (u32 big-endian). The stand-in camera makes 25 units a second; the stand-in
 * decoder turns a unit into an RGBA test pattern for the player's renderer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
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

static jclass c_ds, c_vod, c_player, c_h26x, c_qiniu;
static jmethodID m_draw;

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
    post(env, p->src ? &p->src->ev : NULL, 61, b ? 0 : -1, 25, NULL);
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
            post(env, p->src ? &p->src->ev : NULL, 62, p->pos, 0, NULL);
            i++;
            us = frame_us(p);
        }
        UNLOCK();
        usleep(us);
        LOCK();
    }
    if (p->run && p->src && p->src->qiniu)
        post(env, &p->src->ev, 1, b ? 0 : 1, 0, NULL);
    else if (p->run && b)
        post(env, p->src ? &p->src->ev : NULL, 63, 0, 0, NULL);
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
        post(env, c->src ? &c->src->ev : NULL, 1, 0, 0, NULL);
        post(env, c->src ? &c->src->ev : NULL, 2, c->cur_ntype, c->byip ? c->port : 0, ip);
        post(env, c->src ? &c->src->ev : NULL, 5, ok, ok, NULL);
        (*env)->DeleteLocalRef(env, ip);
        if (!ok)
            c->run = 0;
    } else {
        post(env, c->src ? &c->src->ev : NULL, 51, REC_VERSION << 16, 1, NULL);
    }
    while (c->run) {
        Src *s = c->src;
        Player *p = s ? s->pl : NULL;
        unsigned ts = live ? fno * 40 : (unsigned)c->pos;
        if (!live && ts >= REC_MS) {
            post(env, s ? &s->ev : NULL, 59, 0, 0, NULL);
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
            post(env, s ? &s->ev : NULL, 6, bytes, 0, NULL);
            post(env, s ? &s->ev : NULL, 70, units, 0, NULL);
            post(env, s ? &s->ev : NULL, 71, p ? p->drawn : 0, 0, NULL);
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
    post(env, c->src ? &c->src->ev : NULL, 3, 0, 0, NULL);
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

#define ENTRY(name, cls, table) {name, cls, table, sizeof(table) / sizeof(table[0])}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    static jclass c_dc, c_renderer;
    struct { const char *name; jclass *cls; JNINativeMethod *m; int n; } reg[] = {
        ENTRY("glnk/client/DataChannel", &c_dc, m_dc),
        ENTRY("glnk/media/GlnkDataSource", &c_ds, m_ds),
        ENTRY("glnk/media/GlnkVodDataSource", &c_vod, m_vod),
        ENTRY("glnk/media/GlnkPlayer", &c_player, m_player),
        ENTRY("glnk/media/ViewRenderer", &c_renderer, m_renderer),
        ENTRY("glnk/media/H26xFileSource", &c_h26x, m_h26x),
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
    m_draw = (*env)->GetMethodID(env, (*env)->FindClass(env, "glnk/media/VideoRenderer"), "drawData", "([BII)V");
    return JNI_VERSION_1_6;
}
