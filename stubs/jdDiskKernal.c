/*
 * Stand-in for the native transfer kernel (libjdDiskKernal) and the disk server behind it,
 * which can't be had here. The disk is the folder named by JDDISK_STORE: a resource is the
 * one file inside <store>/<owner>/<parent>/<resource>/. Transfers are copies run one at a
 * time by the kernel's thread; progress goes back through the callback named to start().
 */
#include <jni.h>
#include <dirent.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define LEN 4096

typedef struct job {
    char tuid[LEN], src[LEN], name[LEN], dst[LEN];
    int upload, overwrite;
    volatile int cancel;
    struct job *next;
} job;

static JavaVM *vm;
static jobject target;
static jmethodID callback;
static char store[LEN];
static FILE *logfile;
static int debug = -1, started, running;
static volatile int quit;
static job *queue, *current;
static pthread_t worker;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER, logmu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

static void jstr(JNIEnv *env, jstring s, char *out) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, LEN, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void logline(const char *fmt, ...) {
    char line[LEN * 2];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    size_t n = strlen(line);
    line[n++] = '\n';
    pthread_mutex_lock(&logmu);
    if (logfile) fwrite(line, 1, n, logfile), fflush(logfile);
    if (debug >= 0) send(debug, line, n, MSG_NOSIGNAL);
    pthread_mutex_unlock(&logmu);
}

static void notify(JNIEnv *env, const char *tuid, int status, const char *msg) {
    if (status != 1) logline("transfer %s ended: %d %s", tuid, status, msg);
    if (!target) return;
    jstring t = (*env)->NewStringUTF(env, tuid), m = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, target, callback, t, status, m);
    (*env)->DeleteLocalRef(env, t);
    (*env)->DeleteLocalRef(env, m);
}

static void mkdirs(char *path) {
    for (char *p = path + 1; *p; p++)
        if (*p == '/') *p = 0, mkdir(path, 0755), *p = '/';
}

/* Finds the one regular file in a resource's folder. */
static int find(job *j) {
    DIR *d = opendir(j->src);
    struct dirent *e;
    struct stat st;
    char p[LEN * 2];
    int found = 0;
    while (d && !found && (e = readdir(d))) {
        snprintf(p, sizeof p, "%s%s", j->src, e->d_name);
        if (stat(p, &st) == 0 && S_ISREG(st.st_mode)) snprintf(j->name, LEN, "%s", e->d_name), found = 1;
    }
    if (d) closedir(d);
    return found;
}

/* Folders end in '/': kernal passes them so, and download and upload build theirs so. */
static void run(JNIEnv *env, job *j) {
    char src[LEN * 2], dst[LEN * 2], buf[65536], msg[64];
    const char *err = NULL;
    FILE *in = NULL, *out = NULL;
    if (j->upload) mkdirs(j->dst);
    else if (!find(j)) err = "resource not found";
    snprintf(src, sizeof src, "%s%s", j->src, j->name);
    snprintf(dst, sizeof dst, "%s%s", j->dst, j->name);
    if (!err && !j->overwrite && access(dst, F_OK) == 0) err = "file exists";
    if (!err && !(in = fopen(src, "rb"))) err = "cannot read file";
    if (!err && !(out = fopen(dst, "wb"))) err = "cannot write file", fclose(in);
    if (err) {
        notify(env, j->tuid, 5, err);
        return;
    }
    fseek(in, 0, SEEK_END);
    long total = ftell(in), done = 0;
    size_t n;
    rewind(in);
    while (!j->cancel && !quit && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        fwrite(buf, 1, n, out);
        done += n;
        snprintf(msg, sizeof msg, "%ld/%ld", done, total);
        notify(env, j->tuid, 1, msg);
    }
    fclose(in);
    if (fclose(out) != 0 || j->cancel || quit || done != total) {
        unlink(dst);
        notify(env, j->tuid, 5, j->cancel ? "terminated" : quit ? "stopped" : "copy failed");
    } else {
        notify(env, j->tuid, 0, j->upload ? j->tuid : dst);
    }
}

static void *loop(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    pthread_mutex_lock(&mu);
    while (!quit) {
        if (!queue) {
            pthread_cond_wait(&cv, &mu);
            continue;
        }
        current = queue;
        queue = queue->next;
        pthread_mutex_unlock(&mu);
        run(env, current);
        pthread_mutex_lock(&mu);
        free(current);
        current = NULL;
    }
    pthread_mutex_unlock(&mu);
    (*vm)->DetachCurrentThread(vm);
    return arg;
}

static int enqueue(job *j) {
    pthread_mutex_lock(&mu);
    int ok = started;
    job **tail = &queue;
    while (*tail) tail = &(*tail)->next;
    if (ok) {
        logline("queued %s %s from %s to %s", j->upload ? "upload" : "download", j->tuid, j->src, j->dst);
        *tail = j, pthread_cond_signal(&cv);
    }
    pthread_mutex_unlock(&mu);
    if (!ok) free(j);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_jd_netdisk_kernal_start(JNIEnv *env, jobject self, jstring logpath,
        jstring team, jstring user, jstring version, jstring language, jstring appId, jstring appKey,
        jboolean https, jstring callbackName) {
    char path[LEN + 32], t[LEN], u[LEN], v[LEN], l[LEN], name[LEN];
    const char *s = getenv("JDDISK_STORE");
    jstr(env, logpath, path);
    strcat(path, "jdDiskKernal.log");
    FILE *f = s ? fopen(path, "a") : NULL;
    if (!f) return -1;
    snprintf(store, LEN, "%s", s);
    pthread_mutex_lock(&logmu);
    if (logfile) fclose(logfile);
    logfile = f;
    pthread_mutex_unlock(&logmu);
    jstr(env, team, t), jstr(env, user, u), jstr(env, version, v), jstr(env, language, l), jstr(env, callbackName, name);
    if (target) (*env)->DeleteGlobalRef(env, target);
    target = (*env)->NewGlobalRef(env, self);
    callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, "(Ljava/lang/String;ILjava/lang/String;)V");
    started = 1;
    logline("start team=%s user=%s version=%s language=%s https=%d", t, u, v, l, https);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jd_netdisk_kernal_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    quit = 1;
    started = 0;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    if (running) pthread_join(worker, NULL), running = 0;
    for (job *j; (j = queue); free(j)) queue = j->next, notify(env, j->tuid, 5, "stopped");
    quit = 0;
    logline("stop");
    pthread_mutex_lock(&logmu);
    if (logfile) fclose(logfile), logfile = NULL;
    if (debug >= 0) close(debug), debug = -1;
    pthread_mutex_unlock(&logmu);
    if (target) (*env)->DeleteGlobalRef(env, target), target = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jd_netdisk_kernal_download(JNIEnv *env, jobject self, jstring tuid,
        jstring owner, jstring user, jstring parent, jstring resource, jstring localFilePath, jboolean isOverwrite) {
    char o[LEN], p[LEN], r[LEN];
    job *j = calloc(1, sizeof *j);
    jstr(env, tuid, j->tuid), jstr(env, owner, o), jstr(env, parent, p), jstr(env, resource, r);
    jstr(env, localFilePath, j->dst);
    snprintf(j->src, LEN, "%s/%s/%s/%s/", store, o, p, r);
    j->overwrite = isOverwrite;
    return enqueue(j);
}

JNIEXPORT jint JNICALL Java_com_jd_netdisk_kernal_upload(JNIEnv *env, jobject self, jstring tuid,
        jstring owner, jstring user, jstring parent, jstring localFilePath, jstring localFileName) {
    char o[LEN], p[LEN];
    job *j = calloc(1, sizeof *j);
    jstr(env, tuid, j->tuid), jstr(env, owner, o), jstr(env, parent, p);
    jstr(env, localFilePath, j->src), jstr(env, localFileName, j->name);
    snprintf(j->dst, LEN, "%s/%s/%s/%s/", store, o, p, j->tuid);
    j->upload = j->overwrite = 1;
    return enqueue(j);
}

JNIEXPORT jint JNICALL Java_com_jd_netdisk_kernal_terminate(JNIEnv *env, jobject self, jstring tuid) {
    char t[LEN];
    job *found = NULL, **at = &queue;
    jstr(env, tuid, t);
    pthread_mutex_lock(&mu);
    while (*at && strcmp((*at)->tuid, t)) at = &(*at)->next;
    if (*at) found = *at, *at = found->next;
    int ok = found || (current && !strcmp(current->tuid, t) && (current->cancel = 1));
    pthread_mutex_unlock(&mu);
    logline("terminate %s: %s", t, ok ? "ok" : "unknown");
    if (found) notify(env, t, 5, "terminated"), free(found);
    return ok;
}

JNIEXPORT void JNICALL Java_com_jd_netdisk_kernal_runDebug(JNIEnv *env, jobject self, jstring host, jint port) {
    char h[LEN], p[16];
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai;
    int fd = -1;
    jstr(env, host, h);
    snprintf(p, sizeof p, "%d", port);
    if (getaddrinfo(h, p, &hints, &ai) == 0) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) close(fd), fd = -1;
        freeaddrinfo(ai);
    }
    pthread_mutex_lock(&logmu);
    if (fd >= 0) {
        if (debug >= 0) close(debug);
        debug = fd;
    }
    pthread_mutex_unlock(&logmu);
    logline("debug %s:%s %s", h, p, fd >= 0 ? "connected" : "connect failed");
}

JNIEXPORT void JNICALL Java_com_jd_netdisk_kernal_createThread(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    if (!running) {
        (*env)->GetJavaVM(env, &vm);
        running = pthread_create(&worker, NULL, loop, NULL) == 0;
    }
    pthread_mutex_unlock(&mu);
}
