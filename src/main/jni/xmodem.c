/*
 * The "xmodem" library that com.bratero.radar.service.NioService loads: the XMODEM sender of the
 * firmware upgrade. XmodemSend runs on NioService's update thread and sends the image in 128-byte
 * SOH blocks (CRC-16 after a 'C', the 8-bit sum after a NAK), each packet through outBytesNative
 * and the EOT through outByteNative. ReceiveCallBack, called from the socket reader (and with
 * 0x5555 from NioService's watchdog), queues each received value for XmodemSend and calls
 * inByteNative back.
 * Returns: the bytes sent on success, -1 cancelled (CAN), -2 no start byte, -3 no reply in time
 * (or the watchdog), -4 too many retries.
 */
#define _POSIX_C_SOURCE 200112L

#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

#define SOH 0x01
#define EOT 0x04
#define ACK 0x06
#define NAK 0x15
#define CAN 0x18
#define PAD 0x1A
#define WATCHDOG 0x5555

#define BLOCK 128
/* Time to wait for the receiver's start byte, and for each reply. */
#ifndef SYNC_WAIT_MS
#define SYNC_WAIT_MS 60000
#endif
#ifndef REPLY_WAIT_MS
#define REPLY_WAIT_MS 10000
#endif
/* Sends of one block (or of EOT) before giving up. */
#define MAX_TRIES 10
#define QUEUE_SIZE 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static int queue[QUEUE_SIZE];
static int head, count;

typedef struct {
    JNIEnv *env;
    jclass cls;
    jmethodID outByte, outBytes, infoUpdate;
} Link;

static void put_in(int c)
{
    pthread_mutex_lock(&lock);
    if (count < QUEUE_SIZE) {
        queue[(head + count) % QUEUE_SIZE] = c;
        count++;
        pthread_cond_signal(&arrived);
    }
    pthread_mutex_unlock(&lock);
}

static void deadline(struct timespec *t, int ms)
{
    clock_gettime(CLOCK_REALTIME, t);
    t->tv_sec += ms / 1000;
    t->tv_nsec += (long)(ms % 1000) * 1000000L;
    if (t->tv_nsec >= 1000000000L) {
        t->tv_sec++;
        t->tv_nsec -= 1000000000L;
    }
}

/* The next received value, or -1 when none came before the deadline. */
static int get_in(const struct timespec *until)
{
    int c = -1;

    pthread_mutex_lock(&lock);
    while (count == 0 && pthread_cond_timedwait(&arrived, &lock, until) == 0)
        ;
    if (count > 0) {
        c = queue[head];
        head = (head + 1) % QUEUE_SIZE;
        count--;
    }
    pthread_mutex_unlock(&lock);
    return c;
}

/* Drops what an earlier transfer left behind (a late CAN, the watchdog's value). */
static void flush_in(void)
{
    pthread_mutex_lock(&lock);
    head = count = 0;
    pthread_mutex_unlock(&lock);
}

/* A Java callback that threw must not leave its exception pending for the next JNI call. */
static void clear(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

static void out_byte(Link *l, int c)
{
    (*l->env)->CallStaticVoidMethod(l->env, l->cls, l->outByte, (jint)c);
    clear(l->env);
}

static void out_packet(Link *l, const unsigned char *p, int n)
{
    JNIEnv *env = l->env;
    jbyteArray a = (*env)->NewByteArray(env, n);

    if (a == NULL) {
        clear(env);
        return;
    }
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    (*env)->CallStaticVoidMethod(env, l->cls, l->outBytes, a, (jint)n);
    clear(env);
    (*env)->DeleteLocalRef(env, a);
}

/* ACK or NAK, or the error code: -1 CAN, -3 time-out or watchdog. Other bytes are skipped. */
static int reply(void)
{
    struct timespec until;
    int c;

    deadline(&until, REPLY_WAIT_MS);
    for (;;) {
        c = get_in(&until);
        if (c == ACK || c == NAK)
            return c;
        if (c == CAN)
            return -1;
        if (c < 0 || c == WATCHDOG)
            return -3;
    }
}

/* Sends a packet (n > 1) or EOT (n == 1) until it is acknowledged. */
static int send_until_ack(Link *l, const unsigned char *p, int n)
{
    int tries, r;

    for (tries = 0; tries < MAX_TRIES; tries++) {
        if (n == 1)
            out_byte(l, p[0]);
        else
            out_packet(l, p, n);
        r = reply();
        if (r == ACK)
            return 0;
        if (r != NAK)
            return r;
    }
    return -4;
}

static unsigned short crc16(const unsigned char *p, int n)
{
    unsigned short crc = 0;
    int i;

    while (n-- > 0) {
        crc ^= (unsigned short)(*p++ << 8);
        for (i = 0; i < 8; i++)
            crc = (crc & 0x8000) ? (unsigned short)((crc << 1) ^ 0x1021) : (unsigned short)(crc << 1);
    }
    return crc;
}

JNIEXPORT jint JNICALL
Java_com_bratero_radar_service_NioService_XmodemSend(JNIEnv *env, jobject thiz,
                                                     jbyteArray firmware, jint len)
{
    unsigned char pkt[3 + BLOCK + 2];
    unsigned char eot = EOT;
    struct timespec until;
    Link l;
    int useCrc, c, n, r, i, size;
    unsigned char sum;
    jint off = 0;
    int blk = 1;

    l.env = env;
    l.cls = (*env)->GetObjectClass(env, thiz);
    l.outByte = (*env)->GetStaticMethodID(env, l.cls, "outByteNative", "(I)V");
    if (l.outByte == NULL)
        return -3;
    l.outBytes = (*env)->GetStaticMethodID(env, l.cls, "outBytesNative", "([BI)V");
    if (l.outBytes == NULL)
        return -3;
    l.infoUpdate = (*env)->GetStaticMethodID(env, l.cls, "infoUpdateNative", "(I)V");
    if (l.infoUpdate == NULL)
        return -3;

    flush_in();
    deadline(&until, SYNC_WAIT_MS);
    for (;;) {
        c = get_in(&until);
        if (c == 'C' || c == NAK)
            break;
        if (c == CAN)
            return -1;
        if (c == WATCHDOG)
            return -3;
        if (c < 0)
            return -2;
    }
    useCrc = (c == 'C');

    while (off < len) {
        n = (len - off < BLOCK) ? (int)(len - off) : BLOCK;
        pkt[0] = SOH;
        pkt[1] = (unsigned char)blk;
        pkt[2] = (unsigned char)~blk;
        (*env)->GetByteArrayRegion(env, firmware, off, n, (jbyte *)(pkt + 3));
        memset(pkt + 3 + n, PAD, BLOCK - n);
        if (useCrc) {
            unsigned short crc = crc16(pkt + 3, BLOCK);
            pkt[3 + BLOCK] = (unsigned char)(crc >> 8);
            pkt[4 + BLOCK] = (unsigned char)crc;
            size = 5 + BLOCK;
        } else {
            for (sum = 0, i = 0; i < BLOCK; i++)
                sum += pkt[3 + i];
            pkt[3 + BLOCK] = sum;
            size = 4 + BLOCK;
        }
        r = send_until_ack(&l, pkt, size);
        if (r < 0)
            return r;
        off += n;
        blk++;
        (*env)->CallStaticVoidMethod(env, l.cls, l.infoUpdate, (jint)(off / 1024));
        clear(env);
    }

    r = send_until_ack(&l, &eot, 1);
    return r < 0 ? r : len;
}

JNIEXPORT void JNICALL
Java_com_bratero_radar_service_NioService_ReceiveCallBack(JNIEnv *env, jobject thiz, jint c)
{
    jclass cls;
    jmethodID in;

    put_in(c);
    cls = (*env)->GetObjectClass(env, thiz);
    in = (*env)->GetStaticMethodID(env, cls, "inByteNative", "()V");
    if (in != NULL)
        (*env)->CallStaticVoidMethod(env, cls, in);
}
