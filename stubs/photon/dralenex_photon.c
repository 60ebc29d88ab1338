/*
 * Stand-in for libdralenex_photon, the native Photon client SDK layer behind
 * com.dralenex.android.photon.PhotonBridge, which can't be had here.
 *
 * Implements PhotonBridge's eight JNI functions against the loopback relay in relay.py (its line
 * protocol is described there). The relay's address is the Java system property
 * dralenex.photon.relay, else the environment variable DRALENEX_PHOTON_RELAY, else 127.0.0.1:47800.
 * A thread per handle reads the relay's lines and calls the PhotonListener:
 * onConnectedToMaster, then onJoinedLobby / onRoomListChanged when browsing, onJoinedRoom,
 * onRosterChanged and onGameMessage in a room, onError; onDisconnected when the relay closes the
 * connection. After nativeDisconnect no callbacks come. The app id, version and user id are not
 * needed by the relay.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define DEFAULT_RELAY "127.0.0.1:47800"

typedef struct {
    JavaVM *vm;
    jobject listener, name, utf8; /* global refs; name is the display name of the start call */
    jclass string_class;
    jmethodID on_connected, on_joined_lobby, on_joined_room, on_disconnected, on_roster, on_message,
        on_error, on_room_list, string_init, string_get_bytes;
    int fd, reading;
    volatile int closing;
    pthread_t reader;
} Room;

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

/* One field of a line: backslash, tab and newline escaped. */
static void put_field(Buf *b, JNIEnv *env, Room *r, jstring s) {
    jbyteArray a = (*env)->CallObjectMethod(env, s, r->string_get_bytes, r->utf8);
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    put(b, "\t", 1);
    for (jsize i = 0; i < n; i++) {
        char c = (char)bytes[i];
        if (c == '\\') put(b, "\\\\", 2);
        else if (c == '\t') put(b, "\\t", 2);
        else if (c == '\n') put(b, "\\n", 2);
        else put(b, &c, 1);
    }
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, a);
}

/* Sends "cmd<TAB>field..." with nfields jstrings. */
static jboolean send_line(JNIEnv *env, Room *r, const char *cmd, int nfields, ...) {
    if (r->fd < 0) return JNI_FALSE;
    Buf b = {0};
    put(&b, cmd, strlen(cmd));
    va_list ap;
    va_start(ap, nfields);
    for (int i = 0; i < nfields; i++) put_field(&b, env, r, va_arg(ap, jstring));
    va_end(ap);
    put(&b, "\n", 1);
    size_t off = 0;
    while (off < b.n) {
        ssize_t w = send(r->fd, b.p + off, b.n - off, MSG_NOSIGNAL);
        if (w <= 0) break;
        off += (size_t)w;
    }
    free(b.p);
    return off == b.n ? JNI_TRUE : JNI_FALSE;
}

static jstring jstr(JNIEnv *env, Room *r, const char *s) {
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return (*env)->NewObject(env, r->string_class, r->string_init, a, r->utf8);
}

static void unescape(char *s) {
    char *out = s;
    for (; *s; s++) {
        if (*s == '\\' && s[1]) {
            s++;
            *out++ = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s;
        } else {
            *out++ = *s;
        }
    }
    *out = 0;
}

/* One line from the relay to the listener. */
static void dispatch(JNIEnv *env, Room *r, char *line) {
    int n = 1;
    for (char *p = line; *p; p++) if (*p == '\t') n++;
    char **f = malloc(sizeof(char *) * n);
    f[0] = line;
    for (int i = 1; i < n; i++) {
        f[i] = strchr(f[i - 1], '\t');
        *f[i]++ = 0;
    }
    for (int i = 0; i < n; i++) unescape(f[i]);
    (*env)->PushLocalFrame(env, 64);
    if (!strcmp(f[0], "INLOBBY")) {
        (*env)->CallVoidMethod(env, r->listener, r->on_joined_lobby);
    } else if (!strcmp(f[0], "ROOMS")) {
        jsize k = (n - 1) / 4;
        jobjectArray names = (*env)->NewObjectArray(env, k, r->string_class, NULL);
        jobjectArray hosts = (*env)->NewObjectArray(env, k, r->string_class, NULL);
        jintArray counts = (*env)->NewIntArray(env, k);
        jbooleanArray locks = (*env)->NewBooleanArray(env, k);
        for (jsize i = 0; i < k; i++) {
            char **room = f + 1 + 4 * i;
            jint count = atoi(room[2]);
            jboolean lock = room[3][0] == '1';
            (*env)->SetObjectArrayElement(env, names, i, jstr(env, r, room[0]));
            (*env)->SetObjectArrayElement(env, hosts, i, jstr(env, r, room[1]));
            (*env)->SetIntArrayRegion(env, counts, i, 1, &count);
            (*env)->SetBooleanArrayRegion(env, locks, i, 1, &lock);
        }
        (*env)->CallVoidMethod(env, r->listener, r->on_room_list, names, hosts, counts, locks);
    } else if (!strcmp(f[0], "JOINED") && n >= 2) {
        (*env)->CallVoidMethod(env, r->listener, r->on_joined_room, (jint)atoi(f[1]));
    } else if (!strcmp(f[0], "ROSTER")) {
        jsize k = (n - 1) / 2;
        jintArray actors = (*env)->NewIntArray(env, k);
        jobjectArray names = (*env)->NewObjectArray(env, k, r->string_class, NULL);
        for (jsize i = 0; i < k; i++) {
            jint actor = atoi(f[1 + 2 * i]);
            (*env)->SetIntArrayRegion(env, actors, i, 1, &actor);
            (*env)->SetObjectArrayElement(env, names, i, jstr(env, r, f[2 + 2 * i]));
        }
        (*env)->CallVoidMethod(env, r->listener, r->on_roster, actors, names);
    } else if (!strcmp(f[0], "MSG") && n >= 3) {
        (*env)->CallVoidMethod(env, r->listener, r->on_message, (jint)atoi(f[1]), jstr(env, r, f[2]));
    } else if (!strcmp(f[0], "ERROR") && n >= 2) {
        (*env)->CallVoidMethod(env, r->listener, r->on_error, jstr(env, r, f[1]));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
    free(f);
}

static void *read_loop(void *arg) {
    Room *r = arg;
    JNIEnv *env;
    if ((*r->vm)->AttachCurrentThreadAsDaemon(r->vm, (void **)&env, NULL) != JNI_OK) return NULL;
    (*env)->PushLocalFrame(env, 4);
    (*env)->CallVoidMethod(env, r->listener, r->on_connected, (*env)->NewStringUTF(env, "local"),
                           (*env)->NewStringUTF(env, "relay"));
    (*env)->PopLocalFrame(env, NULL);
    Buf in = {0};
    char chunk[8192];
    ssize_t got;
    while (!r->closing && (got = recv(r->fd, chunk, sizeof chunk, 0)) > 0) {
        put(&in, chunk, (size_t)got);
        size_t start = 0;
        char *nl;
        while (!r->closing && (nl = memchr(in.p + start, '\n', in.n - start)) != NULL) {
            *nl = 0;
            dispatch(env, r, in.p + start);
            start = (size_t)(nl - in.p) + 1;
        }
        memmove(in.p, in.p + start, in.n - start);
        in.n -= start;
    }
    if (!r->closing) (*env)->CallVoidMethod(env, r->listener, r->on_disconnected);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    free(in.p);
    (*r->vm)->DetachCurrentThread(r->vm);
    return NULL;
}

/* Connects to the relay and starts the reading thread; reports onError if it can't be reached. */
static jboolean start(JNIEnv *env, Room *r, jstring displayName) {
    if (r->fd >= 0) return JNI_FALSE;
    char addr[256] = DEFAULT_RELAY;
    const char *env_addr = getenv("DRALENEX_PHOTON_RELAY");
    if (env_addr && *env_addr) snprintf(addr, sizeof addr, "%s", env_addr);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring prop = (*env)->CallStaticObjectMethod(env, system, get_property, (*env)->NewStringUTF(env, "dralenex.photon.relay"));
    if (prop) {
        const char *c = (*env)->GetStringUTFChars(env, prop, NULL);
        if (*c) snprintf(addr, sizeof addr, "%s", c);
        (*env)->ReleaseStringUTFChars(env, prop, c);
    }
    char host[256];
    snprintf(host, sizeof host, "%s", addr);
    char *colon = strrchr(host, ':');
    struct sockaddr_in sa = {0};
    sa.sin_family = AF_INET;
    int fd = -1;
    if (colon) {
        *colon = 0;
        sa.sin_port = htons((uint16_t)atoi(colon + 1));
        if (inet_pton(AF_INET, host, &sa.sin_addr) == 1) fd = socket(AF_INET, SOCK_STREAM, 0);
    }
    if (fd >= 0 && connect(fd, (struct sockaddr *)&sa, sizeof sa) != 0) {
        close(fd);
        fd = -1;
    }
    if (fd < 0) {
        char msg[320];
        snprintf(msg, sizeof msg, "Cannot reach the game server at %s", addr);
        (*env)->CallVoidMethod(env, r->listener, r->on_error, (*env)->NewStringUTF(env, msg));
        return JNI_FALSE;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    r->fd = fd;
    r->name = (*env)->NewGlobalRef(env, displayName);
    r->reading = pthread_create(&r->reader, NULL, read_loop, r) == 0;
    return r->reading ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeCreateRoom(
    JNIEnv *env, jobject self, jstring appId, jstring appVersion, jobject listener) {
    Room *r = calloc(1, sizeof(Room));
    r->fd = -1;
    (*env)->GetJavaVM(env, &r->vm);
    jclass cls = (*env)->GetObjectClass(env, listener);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    r->on_connected = (*env)->GetMethodID(env, cls, "onConnectedToMaster", "(Ljava/lang/String;Ljava/lang/String;)V");
    r->on_joined_lobby = (*env)->GetMethodID(env, cls, "onJoinedLobby", "()V");
    r->on_joined_room = (*env)->GetMethodID(env, cls, "onJoinedRoom", "(I)V");
    r->on_disconnected = (*env)->GetMethodID(env, cls, "onDisconnected", "()V");
    r->on_roster = (*env)->GetMethodID(env, cls, "onRosterChanged", "([I[Ljava/lang/String;)V");
    r->on_message = (*env)->GetMethodID(env, cls, "onGameMessage", "(ILjava/lang/String;)V");
    r->on_error = (*env)->GetMethodID(env, cls, "onError", "(Ljava/lang/String;)V");
    r->on_room_list = (*env)->GetMethodID(env, cls, "onRoomListChanged", "([Ljava/lang/String;[Ljava/lang/String;[I[Z)V");
    r->string_init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    r->string_get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        free(r);
        return 0;
    }
    r->listener = (*env)->NewGlobalRef(env, listener);
    r->string_class = (*env)->NewGlobalRef(env, string_class);
    r->utf8 = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeDestroyRoom(JNIEnv *env, jobject self, jlong handle) {
    Room *r = (Room *)(intptr_t)handle;
    r->closing = 1;
    if (r->fd >= 0) shutdown(r->fd, SHUT_RDWR);
    if (r->reading) pthread_join(r->reader, NULL);
    if (r->fd >= 0) close(r->fd);
    (*env)->DeleteGlobalRef(env, r->listener);
    (*env)->DeleteGlobalRef(env, r->string_class);
    (*env)->DeleteGlobalRef(env, r->utf8);
    if (r->name) (*env)->DeleteGlobalRef(env, r->name);
    free(r);
}

JNIEXPORT jboolean JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeStartBrowsing(
    JNIEnv *env, jobject self, jlong handle, jstring userId, jstring displayName) {
    Room *r = (Room *)(intptr_t)handle;
    return start(env, r, displayName) && send_line(env, r, "LOBBY", 1, displayName);
}

JNIEXPORT jboolean JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeStartAsPublicHost(
    JNIEnv *env, jobject self, jlong handle, jstring userId, jstring displayName, jstring roomName,
    jstring hostName, jstring passcode) {
    Room *r = (Room *)(intptr_t)handle;
    return start(env, r, displayName) && send_line(env, r, "HOST", 4, roomName, hostName, passcode, displayName);
}

JNIEXPORT jboolean JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeJoinPublicRoom(
    JNIEnv *env, jobject self, jlong handle, jstring roomName) {
    Room *r = (Room *)(intptr_t)handle;
    return r->name ? send_line(env, r, "JOIN", 2, roomName, r->name) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeBroadcastJson(
    JNIEnv *env, jobject self, jlong handle, jstring json) {
    return send_line(env, (Room *)(intptr_t)handle, "SEND", 1, json);
}

JNIEXPORT void JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeDisconnect(JNIEnv *env, jobject self, jlong handle) {
    Room *r = (Room *)(intptr_t)handle;
    r->closing = 1;
    if (r->fd >= 0) shutdown(r->fd, SHUT_RDWR);
}

JNIEXPORT jstring JNICALL Java_com_dralenex_android_photon_PhotonBridge_nativeSmokeTest(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "dralenex_photon stand-in: no Photon SDK; rooms are kept by the loopback relay (stubs/photon/relay.py)");
}
