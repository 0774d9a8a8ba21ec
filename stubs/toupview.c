/*
 * Stand-in for the camera's native library "toupview" (a device: not rebuilt here).
 *
 * On a phone the library talks to the Wi-Fi camera. This stand-in answers ToupView's
 * native calls from a camera kept in memory: its settings are the Java system properties
 * camera.url (the camera's stream; absent: no camera answers) and camera.flags (its flag
 * word, TOUPNAM_FLAG_*), read at init(). Values that are read or set come back as
 * notifications, delivered in order to ToupView.nativeNotify on the listening thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS				0
#define ERROR_NOCAM_FOUND	-3

#define PARA_TINT			5
#define PARA_WBREDGAIN		19
#define PARA_WBBLUEGAIN		21
#define PARA_COUNT			23

#define FLAG_WIFI_AP		0x0001
#define FLAG_CAPTURE		0x0008
#define FLAG_UVC			0x0020
#define FLAG_WBGAIN			0x0040

#define QUEUE_SIZE			256

/* min, max, default of each TOUPNAM_PARA_* type, by its number */
static const int s_range[PARA_COUNT][3] = {
	{0, 0, 0},				/* 0 resolution */
	{1000, 201000, 41000},	/* 1 exposure time, us */
	{100, 500, 100},		/* 2 analog gain, percent */
	{16, 235, 120},			/* 3 auto exposure target */
	{2000, 15000, 6503},	/* 4 colour temperature */
	{200, 2500, 1000},		/* 5 tint */
	{-100, 100, 0},			/* 6 contrast */
	{-180, 180, 0},			/* 7 hue */
	{0, 255, 128},			/* 8 saturation */
	{-64, 64, 0},			/* 9 brightness */
	{20, 180, 100},			/* 10 gamma */
	{0, 1, 1},				/* 11 auto exposure: on/off */
	{0, 1, 0},				/* 12 auto white balance: on/off */
	{0, 1, 0},				/* 13 0 bin, 1 skip */
	{0, 2, 1},				/* 14 0 60Hz, 1 50Hz, 2 DC */
	{0, 0, 0},				/* 15 baud rate */
	{0, 0, 0},				/* 16 key frame */
	{0, 1, 0},				/* 17 low-light compensation: on/off */
	{0, 500, 0},			/* 18 sharpness */
	{-127, 127, 0},			/* 19 red gain */
	{-127, 127, 0},			/* 20 green gain */
	{-127, 127, 0},			/* 21 blue gain */
	{0, 100, 0},			/* 22 denoise */
};

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t s_cond = PTHREAD_COND_INITIALIZER;
static char *s_url = NULL;
static int s_flags = FLAG_WIFI_AP | FLAG_CAPTURE;
static int s_value[PARA_COUNT];
static int s_queue[QUEUE_SIZE][2];
static int s_head = 0, s_count = 0;
static int s_paused = 0;
/* Each listen runs while the generation it started under is current. */
static unsigned s_generation = 0;

/* the lock is held */
static void queueNotify(int type, int value)
{
	if (s_count == QUEUE_SIZE) {		/* full: the oldest notification goes */
		s_head = (s_head + 1) % QUEUE_SIZE;
		s_count--;
	}
	int tail = (s_head + s_count) % QUEUE_SIZE;
	s_queue[tail][0] = type;
	s_queue[tail][1] = value;
	s_count++;
	pthread_cond_broadcast(&s_cond);
}

static char *getProperty(JNIEnv *env, const char *name)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
	if (value == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_init(JNIEnv *env, jobject thiz)
{
	char *url = getProperty(env, "camera.url");
	char *flags = getProperty(env, "camera.flags");
	pthread_mutex_lock(&s_lock);
	free(s_url);
	s_url = (url != NULL && url[0] != '\0') ? url : NULL;
	if (s_url == NULL)
		free(url);
	s_flags = flags != NULL ? (int)strtol(flags, NULL, 0) : (FLAG_WIFI_AP | FLAG_CAPTURE);
	for (int i = 0; i < PARA_COUNT; i++)
		s_value[i] = s_range[i][2];
	s_head = s_count = 0;
	s_paused = 0;
	s_generation++;					/* a listen still running from before returns */
	pthread_cond_broadcast(&s_cond);
	int found = s_url != NULL;
	pthread_mutex_unlock(&s_lock);
	free(flags);
	return found ? SUCCESS : ERROR_NOCAM_FOUND;
}

JNIEXPORT jstring JNICALL Java_com_melmelor_toupview_ToupView_getCamURL(JNIEnv *env, jobject thiz)
{
	return s_url != NULL ? (*env)->NewStringUTF(env, s_url) : NULL;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_getLen(JNIEnv *env, jobject thiz)
{
	return s_url != NULL ? (*env)->GetStringLength(env, (*env)->NewStringUTF(env, s_url)) : 0;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_getFlag(JNIEnv *env, jobject thiz)
{
	return s_flags;
}

static int validType(int type)
{
	return type >= 0 && type < PARA_COUNT;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_getParamMin(JNIEnv *env, jobject thiz, jint type)
{
	return validType(type) ? s_range[type][0] : 0;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_getParamMax(JNIEnv *env, jobject thiz, jint type)
{
	return validType(type) ? s_range[type][1] : 0;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_getParamDefault(JNIEnv *env, jobject thiz, jint type)
{
	return validType(type) ? s_range[type][2] : 0;
}

/* 0: adjustable */
JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_getParamisAble(JNIEnv *env, jobject thiz, jint type)
{
	if (type == PARA_TINT && (s_flags & FLAG_UVC))
		return 1;
	if (type >= PARA_WBREDGAIN && type <= PARA_WBBLUEGAIN && !(s_flags & FLAG_WBGAIN))
		return 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_getValue(JNIEnv *env, jobject thiz, jint type)
{
	pthread_mutex_lock(&s_lock);
	int ret = ERROR_NOCAM_FOUND;
	if (s_url != NULL && validType(type)) {
		queueNotify(type, s_value[type]);
		ret = SUCCESS;
	}
	pthread_mutex_unlock(&s_lock);
	return ret;
}

/* Returns the value now held. */
JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_setValue(JNIEnv *env, jobject thiz, jint type, jint value)
{
	pthread_mutex_lock(&s_lock);
	int ret = ERROR_NOCAM_FOUND;
	if (s_url != NULL && validType(type)) {
		if (value < s_range[type][0])
			value = s_range[type][0];
		if (value > s_range[type][1])
			value = s_range[type][1];
		s_value[type] = value;
		queueNotify(type, value);
		ret = value;
	}
	pthread_mutex_unlock(&s_lock);
	return ret;
}

static void notify(JNIEnv *env, jobject thiz, jmethodID method, int type, int value)
{
	(*env)->CallVoidMethod(env, thiz, method, type, value);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Blocks until stopNotify() or a new init(). */
JNIEXPORT jint JNICALL Java_com_melmelor_toupview_ToupView_startListen(JNIEnv *env, jobject thiz)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "nativeNotify", "(II)V");
	pthread_mutex_lock(&s_lock);
	unsigned generation = s_generation;
	int found = s_url != NULL;
	pthread_mutex_unlock(&s_lock);
	if (!found)
		return ERROR_NOCAM_FOUND;
	notify(env, thiz, method, 0, 0);
	for (;;) {
		pthread_mutex_lock(&s_lock);
		while (generation == s_generation && (s_paused || s_count == 0))
			pthread_cond_wait(&s_cond, &s_lock);
		if (generation != s_generation) {
			pthread_mutex_unlock(&s_lock);
			return SUCCESS;
		}
		int type = s_queue[s_head][0];
		int value = s_queue[s_head][1];
		s_head = (s_head + 1) % QUEUE_SIZE;
		s_count--;
		pthread_mutex_unlock(&s_lock);
		notify(env, thiz, method, type, value);
	}
}

JNIEXPORT void JNICALL Java_com_melmelor_toupview_ToupView_stopNotify(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&s_lock);
	s_generation++;
	pthread_cond_broadcast(&s_cond);
	pthread_mutex_unlock(&s_lock);
}

/* 1 holds the deliveries, 0 lets them go. */
JNIEXPORT void JNICALL Java_com_melmelor_toupview_ToupView_nativePause(JNIEnv *env, jobject thiz, jint signal)
{
	pthread_mutex_lock(&s_lock);
	s_paused = signal;
	pthread_cond_broadcast(&s_cond);
	pthread_mutex_unlock(&s_lock);
}
