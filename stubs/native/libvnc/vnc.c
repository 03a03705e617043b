/* Stands for the `vnc` native library behind com.lorlara.garnelia.remotedesktop.VNCConnection's native methods
 * (no registry serves it): a small JNI bridge that hands the work to Debian's libvncclient, which speaks RFB to the server. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <rfb/rfbclient.h>

typedef struct session {
    jobject conn;           /* global ref of the VNCConnection */
    JNIEnv *env;            /* env of the thread in connectHost, where every callback runs */
    rfbClient *client;
    volatile int stop;
    pthread_mutex_t lock;   /* guards writes to the server */
    struct session *next;
} session;

static session *sessions = NULL;
static pthread_mutex_t sessions_lock = PTHREAD_MUTEX_INITIALIZER;
static int tag;

static session *of(rfbClient *cl) {
    return (session *) rfbClientGetClientData(cl, &tag);
}

static char *java_string(JNIEnv *env, jstring js) {
    if (js == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

static char *get_password(rfbClient *cl) {
    session *s = of(cl);
    JNIEnv *env = s->env;
    jclass cls = (*env)->GetObjectClass(env, s->conn);
    jmethodID m = (*env)->GetMethodID(env, cls, "getPassword", "()Ljava/lang/String;");
    jstring js = (jstring) (*env)->CallObjectMethod(env, s->conn, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); js = NULL; }
    return java_string(env, js);
}

static rfbCredential *get_credential(rfbClient *cl, int type) {
    if (type != rfbCredentialTypeUser) return NULL;
    session *s = of(cl);
    JNIEnv *env = s->env;
    jclass cls = (*env)->GetObjectClass(env, s->conn);
    jmethodID m = (*env)->GetMethodID(env, cls, "getCredentials", "()[Ljava/lang/String;");
    jobjectArray arr = (jobjectArray) (*env)->CallObjectMethod(env, s->conn, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); arr = NULL; }
    rfbCredential *c = calloc(1, sizeof(rfbCredential));
    c->userCredential.username = java_string(env, arr ? (jstring) (*env)->GetObjectArrayElement(env, arr, 0) : NULL);
    c->userCredential.password = java_string(env, arr ? (jstring) (*env)->GetObjectArrayElement(env, arr, 1) : NULL);
    return c;
}

static rfbBool resize(rfbClient *cl) {
    session *s = of(cl);
    JNIEnv *env = s->env;
    int bpp = cl->format.bitsPerPixel;
    free(cl->frameBuffer);
    cl->frameBuffer = calloc((size_t) cl->width * cl->height, bpp / 8);
    if (!cl->frameBuffer) return FALSE;
    jclass cls = (*env)->GetObjectClass(env, s->conn);
    jmethodID m = (*env)->GetMethodID(env, cls, "resizeBuffer", "(IIII)V");
    (*env)->CallVoidMethod(env, s->conn, m, cl->width, cl->height, bpp, cl->format.bigEndian ? 1 : 0);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); return FALSE; }
    return TRUE;
}

static void update(rfbClient *cl, int x, int y, int w, int h) {
    session *s = of(cl);
    JNIEnv *env = s->env;
    jclass cls = (*env)->GetObjectClass(env, s->conn);
    jfieldID f = (*env)->GetFieldID(env, cls, "buffer", "[B");
    jbyteArray buffer = (jbyteArray) (*env)->GetObjectField(env, s->conn, f);
    if (buffer == NULL) return;
    int bytes = cl->format.bitsPerPixel / 8;
    jsize len = (*env)->GetArrayLength(env, buffer);
    for (int row = y; row < y + h && row < cl->height; row++) {
        jsize off = (jsize) ((size_t) row * cl->width + x) * bytes;
        jsize n = w * bytes;
        if (off + n > len) break;
        (*env)->SetByteArrayRegion(env, buffer, off, n, (jbyte *) cl->frameBuffer + off);
    }
    jmethodID m = (*env)->GetMethodID(env, cls, "updateBuffer", "(IIII)V");
    (*env)->CallVoidMethod(env, s->conn, m, x, y, w, h);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* 0: the session ended, -1: could not connect, -2: authentication failed */
JNIEXPORT jint JNICALL Java_com_lorlara_garnelia_remotedesktop_VNCConnection_connectHost(JNIEnv *env, jobject self, jstring jhost, jint port, jint isARD) {
    session *s = calloc(1, sizeof(session));
    s->conn = (*env)->NewGlobalRef(env, self);
    s->env = env;
    pthread_mutex_init(&s->lock, NULL);

    rfbClient *cl = rfbGetClient(8, 3, 4);
    /* pixels as B,G,R,X in memory: VNCConnection swaps red and blue for little-endian 32-bit pixels */
    cl->format.redShift = 16;
    cl->format.greenShift = 8;
    cl->format.blueShift = 0;
    cl->canHandleNewFBSize = TRUE;
    cl->MallocFrameBuffer = resize;
    cl->GotFrameBufferUpdate = update;
    cl->GetPassword = get_password;
    cl->GetCredential = get_credential;
    cl->connectTimeout = 30;
    rfbClientSetClientData(cl, &tag, s);
    s->client = cl;

    pthread_mutex_lock(&sessions_lock);
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&sessions_lock);

    char *host = java_string(env, jhost);
    cl->serverHost = host;
    cl->serverPort = port;

    int rtn = 0;
    if (!ConnectToRFBServer(cl, host, port)) {
        rtn = -1;
    } else if (!InitialiseRFBConnection(cl)) {
        rtn = -2;
    } else {
        cl->width = cl->si.framebufferWidth;
        cl->height = cl->si.framebufferHeight;
        if (!cl->MallocFrameBuffer(cl) || !SetFormatAndEncodings(cl)
            || !SendFramebufferUpdateRequest(cl, 0, 0, cl->width, cl->height, FALSE)) {
            rtn = -1;
        } else {
            while (!s->stop) {
                int n = WaitForMessage(cl, 100000);
                if (n < 0) break;
                if (n > 0) {
                    pthread_mutex_lock(&s->lock);
                    rfbBool ok = HandleRFBServerMessage(cl);
                    pthread_mutex_unlock(&s->lock);
                    if (!ok) break;
                }
            }
        }
    }

    pthread_mutex_lock(&sessions_lock);
    session **p = &sessions;
    while (*p && *p != s) p = &(*p)->next;
    if (*p) *p = s->next;
    pthread_mutex_unlock(&sessions_lock);

    rfbClientCleanup(cl); /* frees serverHost and the frame buffer */
    (*env)->DeleteGlobalRef(env, s->conn);
    pthread_mutex_destroy(&s->lock);
    free(s);
    return rtn;
}

JNIEXPORT void JNICALL Java_com_lorlara_garnelia_remotedesktop_VNCConnection_disconnect(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&sessions_lock);
    for (session *s = sessions; s; s = s->next)
        if ((*env)->IsSameObject(env, s->conn, self)) s->stop = 1;
    pthread_mutex_unlock(&sessions_lock);
}

JNIEXPORT void JNICALL Java_com_lorlara_garnelia_remotedesktop_VNCConnection_sendKey(JNIEnv *env, jobject self, jint key, jboolean down) {
    pthread_mutex_lock(&sessions_lock);
    session *s = sessions;
    while (s && !(*env)->IsSameObject(env, s->conn, self)) s = s->next;
    if (s && !s->stop) {
        pthread_mutex_lock(&s->lock);
        SendKeyEvent(s->client, (uint32_t) key, down ? TRUE : FALSE);
        pthread_mutex_unlock(&s->lock);
    }
    pthread_mutex_unlock(&sessions_lock);
}

static void pointer(JNIEnv *env, jobject self, int x, int y, int mask) {
    pthread_mutex_lock(&sessions_lock);
    session *s = sessions;
    while (s && !(*env)->IsSameObject(env, s->conn, self)) s = s->next;
    if (s && !s->stop && s->client->frameBuffer) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= s->client->width) x = s->client->width - 1;
        if (y >= s->client->height) y = s->client->height - 1;
        pthread_mutex_lock(&s->lock);
        SendPointerEvent(s->client, x, y, mask);
        pthread_mutex_unlock(&s->lock);
    }
    pthread_mutex_unlock(&sessions_lock);
}

/* button 1 is the left and 3 the right mouse button */
JNIEXPORT void JNICALL Java_com_lorlara_garnelia_remotedesktop_VNCConnection_sendMouseDown(JNIEnv *env, jobject self, jint x, jint y, jint button) {
    pointer(env, self, x, y, button >= 1 && button <= 8 ? 1 << (button - 1) : 0);
}

JNIEXPORT void JNICALL Java_com_lorlara_garnelia_remotedesktop_VNCConnection_sendMouseUp(JNIEnv *env, jobject self, jint x, jint y, jint button) {
    pointer(env, self, x, y, 0);
}
