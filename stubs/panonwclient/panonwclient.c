/*
 * Stand-in for the native streaming client libpanonwclient, whose real library and server can't
 * be had. It implements the natives of jp.co.dalrator.panorama.PanoNwClient that the project
 * calls, and plays a local content file instead of a network stream.
 *
 * Content (the URL of setContentUrl: a file: URL or a path): text header lines, then "DATA":
 *   <NAME> <value>           NAME: PANORAMAFORMAT, PARALLAXMODE, VIDEOCODEC, AUDIOCODEC,
 *                            CONTENTLENGTH, PANORAMAWIDTH, PANORAMAHEIGHT, VIEWWIDTH, VIEWHEIGHT,
 *                            RESOLUTIONNUM, CAMERANUM, AUDIOFORMAT, AUDIOCHANNEL
 *   RESOLUTION <index> <width> <height>
 *   VIEW <id> <camera> <resolution index> <x> <y>     (x, y in panorama pixels)
 *   DATA
 * then records in pts order: 'V' or 'A', little-endian int32 view id (0 for audio), int32 pts in
 * ms, int32 length, then that many bytes of one encoded sample.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define OK 0x00000000LL
#define STATUSERROR 0x00100003LL
#define INVALIDCONTENTS 0x00100005LL
#define KEYNOTFOUND 0x00100006LL
#define KEYISNOTUSED 0x00100007LL
#define NETWORK_GENERIC 0x00101001LL
#define MASK_PARAM_SET 0x00010000LL
#define PARAM_RESOLUTIONWIDTH 0x00201010LL
#define PARAM_RESOLUTIONHEIGHT 0x00201050LL

#define MAX_PARAMS 256
#define MAX_VIEWS 64
#define TYPE_MEDIA 0
#define TYPE_VIEWID 1
#define TYPE_EOS 2
#define TYPE_JUMP 3
#define TYPE_ERROR 4

static const struct { const char *name; long long kind; } FACTS[] = {
    {"PANORAMAFORMAT", 0x00201000}, {"CONTENTLENGTH", 0x00201001}, {"PANORAMAWIDTH", 0x00201002},
    {"PANORAMAHEIGHT", 0x00201003}, {"VIEWWIDTH", 0x00201004}, {"VIEWHEIGHT", 0x00201005},
    {"RESOLUTIONNUM", 0x00201006}, {"PARALLAXMODE", 0x00201007}, {"VIDEOCODEC", 0x00201008},
    {"AUDIOCODEC", 0x00201009}, {"CAMERANUM", 0x0020100B}, {"AUDIOFORMAT", 0x0020100C},
    {"AUDIOCHANNEL", 0x0020100D},
};
#define PANORAMAWIDTH 0x00201002LL
#define VIEWWIDTH 0x00201004LL
#define RESOLUTIONNUM 0x00201006LL
#define CAMERANUM 0x0020100BLL

typedef struct { int id, camera, reso, x, y; } View;

typedef struct {
    JavaVM *vm;
    jobject handler;
    jmethodID onVideo, onAudio;
    char *url;
    int nparams, complete;
    long long kinds[MAX_PARAMS], values[MAX_PARAMS];
    View views[MAX_VIEWS];
    int nviews;
    FILE *file;
    long dataStart;

    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    int started, freeOnExit, paused, ended;
    volatile int stop, seekRequest;
    long long endMs, seekMs, basePts, baseTime, pausedAt;  /* basePts: where play or seek began */
    int camera;
    float lookX;
    int low, high;           /* the selection sent last */
    int wantLow, wantHigh;   /* the selection to send before the next frame */
} Module;

static long long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int findParam(Module *m, long long kind) {
    for (int i = 0; i < m->nparams; i++) if (m->kinds[i] == kind) return i;
    return -1;
}

static void putParam(Module *m, long long kind, long long value) {
    int i = findParam(m, kind);
    if (i < 0 && m->nparams < MAX_PARAMS) i = m->nparams++;
    if (i >= 0) { m->kinds[i] = kind; m->values[i] = value; }
}

static long long param(Module *m, long long kind) {
    int i = findParam(m, kind);
    return i < 0 ? 0 : m->values[i];
}

static void setLong(JNIEnv *env, jobject holder, long long value) {
    jclass cls = (*env)->GetObjectClass(env, holder);
    (*env)->CallVoidMethod(env, holder, (*env)->GetMethodID(env, cls, "setValue", "(J)V"), (jlong) value);
}

/* Picks the low view (last resolution) and the high view whose span holds the look column. */
static void selectViews(Module *m) {
    long long panoWidth = param(m, PANORAMAWIDTH), viewWidth = param(m, VIEWWIDTH);
    int lowReso = (int) param(m, RESOLUTIONNUM) - 1;
    double col = panoWidth > 0 ? m->lookX / (2 * 3.14159265358979) * panoWidth : 0;
    if (panoWidth > 0) {
        col -= (long long) (col / panoWidth) * panoWidth;
        if (col < 0) col += panoWidth;
    }
    m->wantLow = -1;
    m->wantHigh = -1;
    for (int i = 0; i < m->nviews; i++) {
        View *v = &m->views[i];
        if (v->camera != m->camera) continue;
        if (v->reso == lowReso) {
            m->wantLow = v->id;
            continue;
        }
        long long resoWidth = param(m, PARAM_RESOLUTIONWIDTH + v->reso);
        double span = resoWidth > 0 ? (double) viewWidth * panoWidth / resoWidth : 0;
        if ((col >= v->x && col < v->x + span) || (col + panoWidth >= v->x && col + panoWidth < v->x + span))
            m->wantHigh = v->id;
    }
}

static void readArea(JNIEnv *env, Module *m, jobject area) {
    jclass cls = (*env)->GetObjectClass(env, area);
    m->lookX = (*env)->GetFloatField(env, area, (*env)->GetFieldID(env, cls, "mfX", "F"));
}

static Module *module(jlong handle) {
    return (Module *) (intptr_t) handle;
}

static void freeModule(JNIEnv *env, Module *m) {
    (*env)->DeleteGlobalRef(env, m->handler);
    if (m->file) fclose(m->file);
    free(m->url);
    pthread_mutex_destroy(&m->lock);
    pthread_cond_destroy(&m->cond);
    free(m);
}

/* Calls the Handler as PanoNwController reads it: (pts ms, data, type, view id). */
static long long deliver(JNIEnv *env, Module *m, int video, int pts, const void *data, int len, int type, int viewId) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    jlong ret = (*env)->CallLongMethod(env, m->handler, video ? m->onVideo : m->onAudio, pts, array, type, viewId);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, array);
    return ret;
}

static void putInt(unsigned char *b, int value) {
    for (int i = 0; i < 4; i++) b[i] = (unsigned char) ((uint32_t) value >> (8 * i));
}

static int readInt(FILE *f, int *value) {
    unsigned char b[4];
    if (fread(b, 1, 4, f) != 4) return 0;
    *value = (int) ((uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24);
    return 1;
}

/* Waits for the record's time on the media clock; 0 when a stop or seek came first. */
static int waitFor(Module *m, long long pts) {
    while (!m->stop && !m->seekRequest) {
        if (m->paused) {
            pthread_cond_wait(&m->cond, &m->lock);
            continue;
        }
        long long due = pts - m->basePts + m->baseTime;
        long long now = nowMs();
        if (now >= due) return 1;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        long long ns = until.tv_nsec + (due - now) * 1000000LL;
        until.tv_sec += ns / 1000000000LL;
        until.tv_nsec = ns % 1000000000LL;
        pthread_cond_timedwait(&m->cond, &m->lock, &until);
    }
    return 0;
}

static void *deliveryThread(void *arg) {
    Module *m = arg;
    JNIEnv *env;
    (*m->vm)->AttachCurrentThread(m->vm, (void **) &env, NULL);
    JavaVM *vm = m->vm;
    unsigned char *sample = NULL, payload[8];
    int lastVideoPts = -1, sentIds = 0;
    pthread_mutex_lock(&m->lock);
    for (;;) {
        while (!m->stop && (m->ended || m->paused) && !m->seekRequest)
            pthread_cond_wait(&m->cond, &m->lock);
        if (m->stop) break;
        if (m->seekRequest) {
            m->seekRequest = 0;
            m->ended = 0;
            m->basePts = m->seekMs;
            m->baseTime = m->paused ? m->pausedAt : nowMs();
            fseek(m->file, m->dataStart, SEEK_SET);
            lastVideoPts = -1;
            pthread_mutex_unlock(&m->lock);
            deliver(env, m, 1, (int) m->seekMs, "", 0, TYPE_JUMP, 0);
            deliver(env, m, 0, (int) m->seekMs, "", 0, TYPE_JUMP, 0);
            pthread_mutex_lock(&m->lock);
            continue;
        }
        int kind = fgetc(m->file), viewId, pts, length, error = 0;
        if (kind == EOF) {
            m->ended = 1;
            pthread_mutex_unlock(&m->lock);
            deliver(env, m, 1, 0, "", 0, TYPE_EOS, 0);
            deliver(env, m, 0, 0, "", 0, TYPE_EOS, 0);
            pthread_mutex_lock(&m->lock);
            continue;
        }
        if ((kind != 'V' && kind != 'A') || !readInt(m->file, &viewId) || !readInt(m->file, &pts)
                || !readInt(m->file, &length) || length < 0) {
            error = 1;
        } else {
            sample = realloc(sample, length > 0 ? length : 1);
            error = fread(sample, 1, length, m->file) != (size_t) length;
        }
        if (error) {
            putInt(payload, (int) INVALIDCONTENTS);
            m->ended = 1;
            pthread_mutex_unlock(&m->lock);
            deliver(env, m, 1, 0, payload, 4, TYPE_ERROR, 0);
            pthread_mutex_lock(&m->lock);
            continue;
        }
        int video = kind == 'V';
        if (pts < m->basePts || pts > m->endMs) continue;
        /* a new selection takes effect at a frame boundary, so no frame loses its pair */
        if (!sentIds || (video && pts != lastVideoPts && (m->wantLow != m->low || m->wantHigh != m->high))) {
            sentIds = 1;
            m->low = m->wantLow;
            m->high = m->wantHigh;
            putInt(payload, m->low);
            putInt(payload + 4, m->high);
            pthread_mutex_unlock(&m->lock);
            deliver(env, m, 1, pts, payload, 8, TYPE_VIEWID, 0);
            pthread_mutex_lock(&m->lock);
        }
        if (video && viewId != m->low && viewId != m->high) continue;
        if (video) lastVideoPts = pts;
        if (!waitFor(m, pts)) continue;
        pthread_mutex_unlock(&m->lock);
        while (deliver(env, m, video, pts, sample, length, TYPE_MEDIA, viewId) == 1 && !m->stop && !m->seekRequest)
            usleep(1000);
        pthread_mutex_lock(&m->lock);
    }
    int freeHere = m->freeOnExit;
    pthread_mutex_unlock(&m->lock);
    free(sample);
    if (freeHere) {
        freeModule(env, m);
        pthread_detach(pthread_self());
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_init(JNIEnv *env, jclass cls,
        jobject moduleObj, jobject handler, jstring filePath, jlong fileOffset, jstring logPath, jlong logLevel) {
    Module *m = calloc(1, sizeof(Module));
    (*env)->GetJavaVM(env, &m->vm);
    m->handler = (*env)->NewGlobalRef(env, handler);
    jclass handlerClass = (*env)->GetObjectClass(env, handler);
    m->onVideo = (*env)->GetMethodID(env, handlerClass, "onVideoOutput", "(I[BII)J");
    m->onAudio = (*env)->GetMethodID(env, handlerClass, "onAudioOutput", "(I[BII)J");
    pthread_mutex_init(&m->lock, NULL);
    pthread_cond_init(&m->cond, NULL);
    m->low = m->high = -1;
    setLong(env, moduleObj, (jlong) (intptr_t) m);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_exit(JNIEnv *env, jclass cls, jlong handle) {
    Module *m = module(handle);
    pthread_mutex_lock(&m->lock);
    m->stop = 1;
    int ownThread = m->started && pthread_equal(pthread_self(), m->thread);
    m->freeOnExit = ownThread;
    pthread_cond_broadcast(&m->cond);
    pthread_mutex_unlock(&m->lock);
    if (ownThread) return OK; /* called from a callback: the thread frees all once it returns */
    if (m->started) pthread_join(m->thread, NULL);
    freeModule(env, m);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_setParamByNumeric(JNIEnv *env, jclass cls,
        jlong handle, jlong kind, jlong value) {
    if (!(kind & MASK_PARAM_SET)) return KEYISNOTUSED;
    putParam(module(handle), kind, value);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_getParamByNumeric(JNIEnv *env, jclass cls,
        jlong handle, jlong kind, jobject out) {
    Module *m = module(handle);
    if (!m->complete) return STATUSERROR;
    int i = findParam(m, kind);
    if (i < 0) return KEYNOTFOUND;
    setLong(env, out, m->values[i]);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_setContentUrl(JNIEnv *env, jclass cls,
        jlong handle, jstring url) {
    Module *m = module(handle);
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    free(m->url);
    m->url = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_initComplete(JNIEnv *env, jclass cls, jlong handle) {
    Module *m = module(handle);
    if (!m->url || m->file) return STATUSERROR;
    const char *path = m->url;
    if (strncmp(path, "file://", 7) == 0) path += 7;
    else if (strncmp(path, "file:", 5) == 0) path += 5;
    m->file = fopen(path, "rb");
    if (!m->file) return NETWORK_GENERIC;
    char line[256], name[64];
    long long a, b, c, d, e;
    for (;;) {
        if (!fgets(line, sizeof line, m->file)) return INVALIDCONTENTS;
        if (strcmp(line, "DATA\n") == 0) break;
        if (sscanf(line, "RESOLUTION %lld %lld %lld", &a, &b, &c) == 3) {
            putParam(m, PARAM_RESOLUTIONWIDTH + a, b);
            putParam(m, PARAM_RESOLUTIONHEIGHT + a, c);
        } else if (sscanf(line, "VIEW %lld %lld %lld %lld %lld", &a, &b, &c, &d, &e) == 5 && m->nviews < MAX_VIEWS) {
            m->views[m->nviews++] = (View) {(int) a, (int) b, (int) c, (int) d, (int) e};
        } else if (sscanf(line, "%63s %lld", name, &a) == 2) {
            size_t i = 0;
            while (i < sizeof FACTS / sizeof FACTS[0] && strcmp(FACTS[i].name, name) != 0) i++;
            if (i == sizeof FACTS / sizeof FACTS[0]) return INVALIDCONTENTS;
            putParam(m, FACTS[i].kind, a);
        } else {
            return INVALIDCONTENTS;
        }
    }
    m->dataStart = ftell(m->file);
    m->complete = 1;
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_play(JNIEnv *env, jclass cls,
        jlong handle, jlong startSec, jlong endSec, jobject area) {
    Module *m = module(handle);
    if (!m->complete || m->started) return STATUSERROR;
    readArea(env, m, area);
    selectViews(m);
    m->basePts = startSec * 1000;
    m->endMs = endSec * 1000;
    m->baseTime = nowMs();
    m->started = 1;
    pthread_create(&m->thread, NULL, deliveryThread, m);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_viewChange(JNIEnv *env, jclass cls,
        jlong handle, jobject area) {
    Module *m = module(handle);
    if (!m->complete) return STATUSERROR;
    pthread_mutex_lock(&m->lock);
    readArea(env, m, area);
    selectViews(m);
    pthread_mutex_unlock(&m->lock);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_cameraChange(JNIEnv *env, jclass cls,
        jlong handle, jlong camera) {
    Module *m = module(handle);
    if (!m->complete) return STATUSERROR;
    if (camera < 0 || camera >= param(m, CAMERANUM)) return KEYNOTFOUND;
    pthread_mutex_lock(&m->lock);
    m->camera = (int) camera;
    selectViews(m);
    pthread_mutex_unlock(&m->lock);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_pause(JNIEnv *env, jclass cls,
        jlong handle, jlong flag) {
    Module *m = module(handle);
    pthread_mutex_lock(&m->lock);
    if (flag && !m->paused) {
        m->paused = 1;
        m->pausedAt = nowMs();
    } else if (!flag && m->paused) {
        m->paused = 0;
        m->baseTime += nowMs() - m->pausedAt;  /* paused time does not count */
    }
    pthread_cond_broadcast(&m->cond);
    pthread_mutex_unlock(&m->lock);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_seek(JNIEnv *env, jclass cls,
        jlong handle, jlong sec) {
    Module *m = module(handle);
    if (!m->started) return STATUSERROR;
    pthread_mutex_lock(&m->lock);
    m->seekMs = sec * 1000;
    m->seekRequest = 1;
    pthread_cond_broadcast(&m->cond);
    pthread_mutex_unlock(&m->lock);
    return OK;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_getViewInfo(JNIEnv *env, jclass cls,
        jlong handle, jlong viewId, jobject reso, jobject x, jobject y) {
    Module *m = module(handle);
    for (int i = 0; i < m->nviews; i++) {
        if (m->views[i].id != viewId) continue;
        setLong(env, reso, m->views[i].reso);
        setLong(env, x, m->views[i].x);
        setLong(env, y, m->views[i].y);
        return OK;
    }
    return KEYNOTFOUND;
}
