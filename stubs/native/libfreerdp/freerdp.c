/* The native side of FreeRDP's Java API (com.freerdp.freerdpcore.services.LibFreeRDP; no registry serves it): a small
 * JNI bridge that hands the work to Debian's libfreerdp 2, which speaks RDP to the server. Each session runs on a
 * thread of its own, attached to the JVM, from which every callback into LibFreeRDP is made; the desktop is drawn
 * by FreeRDP's GDI into a 32-bit frame buffer, which copyPixels hands to Java. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <freerdp/freerdp.h>
#include <freerdp/gdi/gdi.h>
#include <freerdp/input.h>
#include <winpr/input.h>
#include <winpr/synch.h>

typedef struct session {
    rdpContext context;     /* first: FreeRDP allocates ContextSize bytes and hands them back as the rdpContext */
    JNIEnv *env;            /* of the session's thread, where every callback runs */
    BOOL connected;         /* input is sent only while connected (guarded by sessions_lock) */
    struct session *next;
} session;

static JavaVM *jvm;
static jclass lib;          /* LibFreeRDP, as its class loader loaded it */
static session *sessions = NULL;
static pthread_mutex_t sessions_lock = PTHREAD_MUTEX_INITIALIZER;

/* the live session of this instance id, with sessions_lock held, or NULL (lock released) */
static freerdp *lookup(jlong inst) {
    pthread_mutex_lock(&sessions_lock);
    for (session *s = sessions; s; s = s->next)
        if ((jlong) (intptr_t) s->context.instance == inst) return s->context.instance;
    pthread_mutex_unlock(&sessions_lock);
    return NULL;
}

/* as lookup, for a session that is connected */
static freerdp *live(jlong inst) {
    freerdp *instance = lookup(inst);
    if (instance && !((session *) instance->context)->connected) {
        pthread_mutex_unlock(&sessions_lock);
        return NULL;
    }
    return instance;
}

static void set_connected(rdpContext *context, BOOL connected) {
    pthread_mutex_lock(&sessions_lock);
    ((session *) context)->connected = connected;
    pthread_mutex_unlock(&sessions_lock);
}

static jlong id(rdpContext *context) {
    return (jlong) (intptr_t) context->instance;
}

static JNIEnv *env_of(rdpContext *context) {
    return ((session *) context)->env;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static void event(rdpContext *context, const char *name) {
    JNIEnv *env = env_of(context);
    (*env)->CallStaticVoidMethod(env, lib, (*env)->GetStaticMethodID(env, lib, name, "(J)V"), id(context));
    check(env);
}

static void size_event(rdpContext *context, const char *name) {
    JNIEnv *env = env_of(context);
    rdpSettings *st = context->settings;
    (*env)->CallStaticVoidMethod(env, lib, (*env)->GetStaticMethodID(env, lib, name, "(JIII)V"), id(context),
                                 (jint) freerdp_settings_get_uint32(st, FreeRDP_DesktopWidth),
                                 (jint) freerdp_settings_get_uint32(st, FreeRDP_DesktopHeight),
                                 (jint) freerdp_settings_get_uint32(st, FreeRDP_ColorDepth));
    check(env);
}

static BOOL begin_paint(rdpContext *context) {
    HGDI_WND hwnd = context->gdi->primary->hdc->hwnd;
    hwnd->invalid->null = TRUE;
    hwnd->ninvalid = 0;
    return TRUE;
}

static BOOL end_paint(rdpContext *context) {
    HGDI_RGN r = context->gdi->primary->hdc->hwnd->invalid;
    if (r->null) return TRUE;
    JNIEnv *env = env_of(context);
    (*env)->CallStaticVoidMethod(env, lib, (*env)->GetStaticMethodID(env, lib, "OnGraphicsUpdate", "(JIIII)V"),
                                 id(context), (jint) r->x, (jint) r->y, (jint) r->w, (jint) r->h);
    check(env);
    return TRUE;
}

static BOOL desktop_resize(rdpContext *context) {
    rdpSettings *st = context->settings;
    if (!gdi_resize(context->gdi, freerdp_settings_get_uint32(st, FreeRDP_DesktopWidth),
                    freerdp_settings_get_uint32(st, FreeRDP_DesktopHeight))) return FALSE;
    size_event(context, "OnGraphicsResize");
    return TRUE;
}

static BOOL pre_connect(freerdp *instance) {
    freerdp_performance_flags_make(instance->context->settings);
    event(instance->context, "OnPreConnect");
    return TRUE;
}

static BOOL post_connect(freerdp *instance) {
    if (!gdi_init(instance, PIXEL_FORMAT_BGRX32)) return FALSE;
    instance->update->BeginPaint = begin_paint;
    instance->update->EndPaint = end_paint;
    instance->update->DesktopResize = desktop_resize;
    size_event(instance->context, "OnSettingsChanged");
    return TRUE;
}

static void post_disconnect(freerdp *instance) {
    gdi_free(instance);
}

static char *java_string(JNIEnv *env, jstring js) {
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

/* asks the app (LibFreeRDP.OnAuthenticate) for the credentials that FreeRDP lacks */
static BOOL ask(freerdp *instance, char **username, char **password, char **domain, jboolean gateway) {
    JNIEnv *env = env_of(instance->context);
    jmethodID m = (*env)->GetStaticMethodID(env, lib, "OnAuthenticate",
                                            "(JLjava/lang/String;Ljava/lang/String;Z)[Ljava/lang/String;");
    jobjectArray got = (jobjectArray) (*env)->CallStaticObjectMethod(env, lib, m, id(instance->context),
        (*env)->NewStringUTF(env, *username ? *username : ""), (*env)->NewStringUTF(env, *domain ? *domain : ""), gateway);
    check(env);
    if (got == NULL) return FALSE;
    char **out[] = {username, domain, password};
    for (int i = 0; i < 3; i++) {
        free(*out[i]);
        *out[i] = java_string(env, (jstring) (*env)->GetObjectArrayElement(env, got, i));
    }
    return TRUE;
}

static BOOL authenticate(freerdp *instance, char **username, char **password, char **domain) {
    return ask(instance, username, password, domain, JNI_FALSE);
}

static BOOL gateway_authenticate(freerdp *instance, char **username, char **password, char **domain) {
    return ask(instance, username, password, domain, JNI_TRUE);
}

JNIEXPORT jlong JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_freerdpNew(JNIEnv *env, jclass cls) {
    if (!jvm) {
        (*env)->GetJavaVM(env, &jvm);
        lib = (*env)->NewGlobalRef(env, cls);
    }
    freerdp *instance = freerdp_new();
    if (!instance) return 0;
    instance->ContextSize = sizeof(session);
    instance->PreConnect = pre_connect;
    instance->PostConnect = post_connect;
    instance->PostDisconnect = post_disconnect;
    instance->Authenticate = authenticate;
    instance->GatewayAuthenticate = gateway_authenticate;
    if (!freerdp_context_new(instance)) {
        freerdp_free(instance);
        return 0;
    }
    pthread_mutex_lock(&sessions_lock);
    session *s = (session *) instance->context;
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&sessions_lock);
    return (jlong) (intptr_t) instance;
}

/* sets one of FreeRDP's settings by its name in libfreerdp ("ServerHostname", "DesktopWidth", "RdpSecurity", ...) */
JNIEXPORT jboolean JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_setSetting(JNIEnv *env, jclass cls, jlong inst, jstring jname, jstring jvalue) {
    freerdp *instance = lookup(inst);
    if (!instance) return JNI_FALSE;
    char *name = java_string(env, jname), *value = java_string(env, jvalue), key[128];
    snprintf(key, sizeof key, "FreeRDP_%s", name);
    BOOL ok = freerdp_settings_set_value_for_name(instance->context->settings, key, value);
    pthread_mutex_unlock(&sessions_lock);
    free(name);
    free(value);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static void *run(void *arg) {
    freerdp *instance = arg;
    rdpContext *context = instance->context;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &((session *) context)->env, NULL);
    if (!freerdp_connect(instance)) {
        event(context, "OnConnectionFailure");
    } else {
        set_connected(context, TRUE);
        event(context, "OnConnectionSuccess");
        HANDLE handles[MAXIMUM_WAIT_OBJECTS];
        while (!freerdp_shall_disconnect(instance)) {
            DWORD n = freerdp_get_event_handles(context, handles, MAXIMUM_WAIT_OBJECTS);
            if (n == 0 || WaitForMultipleObjects(n, handles, FALSE, 100) == WAIT_FAILED) break;
            if (!freerdp_check_event_handles(context)) break;
        }
        event(context, "OnDisconnecting");
        set_connected(context, FALSE);
        freerdp_disconnect(instance);
        event(context, "OnDisconnected");
    }
    pthread_mutex_lock(&sessions_lock);
    session **p = &sessions;
    while (*p && *p != (session *) context) p = &(*p)->next;
    if (*p) *p = (*p)->next;
    pthread_mutex_unlock(&sessions_lock);
    freerdp_context_free(instance);
    freerdp_free(instance);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_connect(JNIEnv *env, jclass cls, jlong inst) {
    freerdp *instance = lookup(inst);
    if (!instance) return JNI_FALSE;
    pthread_t thread;
    int failed = pthread_create(&thread, NULL, run, instance);
    if (!failed) pthread_detach(thread);
    pthread_mutex_unlock(&sessions_lock);
    return failed ? JNI_FALSE : JNI_TRUE;
}

/* ends the session (or its connecting); its thread then calls OnDisconnected and frees it */
JNIEXPORT jboolean JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_disconnect(JNIEnv *env, jclass cls, jlong inst) {
    freerdp *instance = lookup(inst);
    if (!instance) return JNI_FALSE;
    BOOL ok = freerdp_abort_connect(instance);
    pthread_mutex_unlock(&sessions_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* copies the rectangle of the frame buffer into pixels (ARGB, width a row) */
JNIEXPORT jboolean JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_copyPixels(JNIEnv *env, jclass cls, jlong inst, jintArray pixels, jint x, jint y, jint w, jint h) {
    freerdp *instance = lookup(inst);
    if (!instance) return JNI_FALSE;
    rdpGdi *gdi = instance->context->gdi;
    jboolean ok = gdi && x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= (jint) gdi->width && y + h <= (jint) gdi->height
                  && (*env)->GetArrayLength(env, pixels) >= w * h;
    if (ok) {
        jint *out = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
        for (jint row = 0; row < h; row++) {
            const UINT32 *in = (const UINT32 *) (gdi->primary_buffer + (size_t) (y + row) * gdi->stride) + x;
            for (jint col = 0; col < w; col++) out[row * w + col] = (jint) (in[col] | 0xFF000000u);
        }
        (*env)->ReleasePrimitiveArrayCritical(env, pixels, out, 0);
    }
    pthread_mutex_unlock(&sessions_lock);
    return ok;
}

/* keycode: a Windows virtual key code, with KBDEXT (0x100) for the extended keys */
JNIEXPORT jboolean JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_sendKeyEvent(JNIEnv *env, jclass cls, jlong inst, jint keycode, jboolean down) {
    DWORD scancode = GetVirtualScanCodeFromVirtualKeyCode((DWORD) keycode, 4);
    freerdp *instance = live(inst);
    if (!instance) return JNI_FALSE;
    BOOL ok = scancode != 0 && freerdp_input_send_keyboard_event_ex(instance->input, down ? TRUE : FALSE, scancode);
    pthread_mutex_unlock(&sessions_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_sendUnicodeKeyEvent(JNIEnv *env, jclass cls, jlong inst, jint keycode) {
    freerdp *instance = live(inst);
    if (!instance) return JNI_FALSE;
    BOOL ok = freerdp_input_send_unicode_keyboard_event(instance->input, 0, (UINT16) keycode)
              && freerdp_input_send_unicode_keyboard_event(instance->input, KBD_FLAGS_RELEASE, (UINT16) keycode);
    pthread_mutex_unlock(&sessions_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* flags: RDP's pointer flags (PTR_FLAGS_MOVE, _DOWN, _BUTTON1, _BUTTON2, ...) */
JNIEXPORT jboolean JNICALL Java_com_freerdp_freerdpcore_services_LibFreeRDP_sendCursorEvent(JNIEnv *env, jclass cls, jlong inst, jint x, jint y, jint flags) {
    freerdp *instance = live(inst);
    if (!instance) return JNI_FALSE;
    rdpSettings *st = instance->context->settings;
    jint w = (jint) freerdp_settings_get_uint32(st, FreeRDP_DesktopWidth), h = (jint) freerdp_settings_get_uint32(st, FreeRDP_DesktopHeight);
    x = x < 0 ? 0 : x >= w ? w - 1 : x;
    y = y < 0 ? 0 : y >= h ? h - 1 : y;
    BOOL ok = freerdp_input_send_mouse_event(instance->input, (UINT16) flags, (UINT16) x, (UINT16) y);
    pthread_mutex_unlock(&sessions_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}
