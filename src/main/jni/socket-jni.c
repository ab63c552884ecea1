/*
 * socket-jni: BSD socket natives of com.calbetor.protocol.transport.SocketJni
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI_NAME(name) Java_com_calbetor_protocol_transport_SocketJni_##name

static jbyteArray ToByteArray(JNIEnv *env, const char *buf, int len)
{
	jbyteArray ret = (*env)->NewByteArray(env, len);
	if (ret != NULL)
		(*env)->SetByteArrayRegion(env, ret, 0, len, (const jbyte *)buf);
	return ret;
}

static void SetStringField(JNIEnv *env, jobject obj, const char *name, const char *value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	if (fid != NULL)
		(*env)->SetObjectField(env, obj, fid, (*env)->NewStringUTF(env, value));
}

JNIEXPORT jint JNICALL JNI_NAME(connect)(JNIEnv *env, jclass cls, jstring addr, jint port, jint timeoutSeconds, jint timeoutMicroseconds)
{
	struct addrinfo hints, *res = NULL;
	char service[16];
	const char *host = (*env)->GetStringUTFChars(env, addr, NULL);
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	int rc = getaddrinfo(host, service, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, addr, host);
	if (rc != 0)
		return 0;

	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) {
		freeaddrinfo(res);
		return 0;
	}
	/* connect without blocking, then wait timeoutSeconds plus timeoutMicroseconds */
	int flags = fcntl(fd, F_GETFL, 0);
	fcntl(fd, F_SETFL, flags | O_NONBLOCK);
	rc = connect(fd, res->ai_addr, res->ai_addrlen);
	freeaddrinfo(res);
	if (rc < 0 && errno == EINPROGRESS) {
		struct pollfd pfd = { fd, POLLOUT, 0 };
		int err = 0;
		socklen_t len = sizeof(err);
		rc = poll(&pfd, 1, timeoutSeconds * 1000 + timeoutMicroseconds / 1000);
		if (rc == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0)
			rc = 0;
		else
			rc = -1;
	}
	if (rc < 0) {
		close(fd);
		return 0;
	}
	fcntl(fd, F_SETFL, flags);
	return fd;
}

JNIEXPORT void JNICALL JNI_NAME(close)(JNIEnv *env, jobject obj, jint fd)
{
	if (fd <= 0)
		return;
	/* wakes a thread blocked in accept or read on this socket */
	shutdown(fd, SHUT_RDWR);
	close(fd);
}

/* a socket of the type bound to port on all interfaces, address reuse on; -1 on failure */
static int BindAny(int type, int port)
{
	struct sockaddr_in sa;
	int on = 1;
	int fd = socket(AF_INET, type, 0);
	if (fd < 0)
		return -1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
	if (type == SOCK_DGRAM)
		setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof(on));
	memset(&sa, 0, sizeof(sa));
	sa.sin_family = AF_INET;
	sa.sin_addr.s_addr = htonl(INADDR_ANY);
	sa.sin_port = htons((unsigned short)port);
	if (bind(fd, (struct sockaddr *)&sa, sizeof(sa)) < 0) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL JNI_NAME(bind)(JNIEnv *env, jobject obj, jint port)
{
	int fd = BindAny(SOCK_STREAM, port);
	if (fd < 0)
		return 0;
	if (listen(fd, SOMAXCONN) < 0) {
		close(fd);
		return 0;
	}
	return fd;
}

JNIEXPORT jboolean JNICALL JNI_NAME(available)(JNIEnv *env, jobject obj, jint fd)
{
	if (fd <= 0) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "socket closed");
		return JNI_FALSE;
	}
	struct pollfd pfd = { fd, POLLIN, 0 };
	return poll(&pfd, 1, 0) > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI_NAME(accept)(JNIEnv *env, jobject obj, jint fd)
{
	struct sockaddr_in sa;
	socklen_t len = sizeof(sa);
	char ip[INET_ADDRSTRLEN], addr[32];
	int ret;
	if (fd <= 0)
		return -1;
	do {
		ret = accept(fd, (struct sockaddr *)&sa, &len);
	} while (ret < 0 && errno == EINTR);
	if (ret < 0)
		return -1;
	inet_ntop(AF_INET, &sa.sin_addr, ip, sizeof(ip));
	snprintf(addr, sizeof(addr), "%s:%d", ip, ntohs(sa.sin_port));
	SetStringField(env, obj, "remoteAddress", addr);
	return ret;
}

JNIEXPORT jint JNICALL JNI_NAME(write)(JNIEnv *env, jobject obj, jint fd, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	jsize sent = 0;
	while (sent < len) {
		ssize_t n = send(fd, buf + sent, len - sent, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0) {
			sent = -1;
			break;
		}
		sent += n;
	}
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	return sent;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(read)(JNIEnv *env, jobject obj, jint fd, jint size)
{
	if (fd <= 0 || size <= 0)
		return NULL;
	char *buf = malloc(size);
	ssize_t n;
	do {
		n = recv(fd, buf, size, 0);
	} while (n < 0 && errno == EINTR);
	jbyteArray ret = n > 0 ? ToByteArray(env, buf, n) : NULL;
	free(buf);
	return ret;
}

JNIEXPORT jint JNICALL JNI_NAME(startUdpBroadcast)(JNIEnv *env, jobject obj, jint port)
{
	int fd = BindAny(SOCK_DGRAM, port);
	return fd < 0 ? 0 : fd;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(readFrom)(JNIEnv *env, jobject obj, jint fd, jint size)
{
	struct sockaddr_in sa;
	socklen_t len = sizeof(sa);
	char ip[INET_ADDRSTRLEN];
	if (fd <= 0 || size <= 0)
		return NULL;
	char *buf = malloc(size);
	ssize_t n;
	do {
		n = recvfrom(fd, buf, size, 0, (struct sockaddr *)&sa, &len);
	} while (n < 0 && errno == EINTR);
	jbyteArray ret = NULL;
	if (n >= 0) {
		ret = ToByteArray(env, buf, n);
		inet_ntop(AF_INET, &sa.sin_addr, ip, sizeof(ip));
		SetStringField(env, obj, "udpAddress", ip);
		jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "udpPort", "S");
		if (fid != NULL)
			(*env)->SetShortField(env, obj, fid, (jshort)ntohs(sa.sin_port));
	}
	free(buf);
	return ret;
}

JNIEXPORT jintArray JNICALL JNI_NAME(selectRead)(JNIEnv *env, jobject obj, jintArray sockets, jint timeout)
{
	jsize count = sockets == NULL ? 0 : (*env)->GetArrayLength(env, sockets);
	jint *fds = count > 0 ? (*env)->GetIntArrayElements(env, sockets, NULL) : NULL;
	struct pollfd *pfds = calloc(count > 0 ? count : 1, sizeof(struct pollfd));
	int n = 0, i;
	for (i = 0; i < count; i++) {
		if (fds[i] <= 0)
			continue;
		pfds[n].fd = fds[i];
		pfds[n].events = POLLIN;
		n++;
	}
	if (fds != NULL)
		(*env)->ReleaseIntArrayElements(env, sockets, fds, JNI_ABORT);

	/* with no descriptors this still waits the timeout */
	int rc = poll(pfds, n, (timeout + 999) / 1000);
	jint *ready = calloc(n > 0 ? n : 1, sizeof(jint));
	int found = 0;
	for (i = 0; rc > 0 && i < n; i++) {
		if (pfds[i].revents & (POLLIN | POLLHUP | POLLERR))
			ready[found++] = pfds[i].fd;
	}
	jintArray ret = (*env)->NewIntArray(env, found);
	if (ret != NULL)
		(*env)->SetIntArrayRegion(env, ret, 0, found, ready);
	free(ready);
	free(pfds);
	return ret;
}
