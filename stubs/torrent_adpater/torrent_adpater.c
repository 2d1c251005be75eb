/*
 * Stand-in for the native torrent engine that libTorrent loads (libtorrent_adpater.so).
 *
 * It is not a torrent client: it moves no data and talks to no peer or tracker. It implements
 * libTorrent's native methods and calls its static callbacks, so that the app runs on it:
 * it parses .torrent files (bencode; info-hash = SHA-1 of the info dictionary) and magnet links
 * for real, keeps the session's torrents with their file priorities and trackers in memory, and
 * checks the files that lie in a torrent's save folder against its piece hashes. A torrent whose
 * wanted pieces are all there turns finished, then seeding; any other stays downloading at 0 B/s
 * with no peers. States as the service reads them: 3 downloading, 4 finished, 5 seeding, 8 paused.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include <openssl/sha.h>

enum { STATE_DOWNLOADING = 3, STATE_FINISHED = 4, STATE_SEEDING = 5, STATE_PAUSED = 8 };

/* ------------------------------------------------------------------------------------------ */
/* bencode */

typedef struct bnode {
	char type;                 /* 'i', 's', 'l' or 'd' */
	long long ival;
	const char *str;           /* string value; for 'd' and 'l', where the raw encoding starts */
	long len;                  /* string length; for 'd' and 'l', the raw encoding's length */
	int n;                     /* items; a dict holds key, value, key, value... */
	struct bnode **items;
} bnode;

static void bfree(bnode *node)
{
	if (!node)
		return;
	for (int i = 0; i < node->n; i++)
		bfree(node->items[i]);
	free(node->items);
	free(node);
}

static bnode *bdecode(const char *buf, long size, long *pos, int depth)
{
	if (*pos >= size || depth > 64)
		return NULL;
	bnode *node = calloc(1, sizeof(bnode));
	char c = buf[*pos];
	long start = *pos;
	if (c == 'i') {
		char *end;
		node->type = 'i';
		node->ival = strtoll(buf + *pos + 1, &end, 10);
		if (end >= buf + size || *end != 'e') {
			free(node);
			return NULL;
		}
		*pos = end - buf + 1;
	} else if (c >= '0' && c <= '9') {
		long len = 0;
		while (*pos < size && buf[*pos] >= '0' && buf[*pos] <= '9')
			len = len * 10 + (buf[(*pos)++] - '0');
		if (*pos >= size || buf[*pos] != ':' || len > size - *pos - 1) {
			free(node);
			return NULL;
		}
		node->type = 's';
		node->str = buf + *pos + 1;
		node->len = len;
		*pos += 1 + len;
	} else if (c == 'l' || c == 'd') {
		node->type = c;
		(*pos)++;
		while (*pos < size && buf[*pos] != 'e') {
			bnode *item = bdecode(buf, size, pos, depth + 1);
			if (!item || (c == 'd' && node->n % 2 == 0 && item->type != 's')) {
				bfree(item);
				bfree(node);
				return NULL;
			}
			node->items = realloc(node->items, sizeof(bnode *) * (node->n + 1));
			node->items[node->n++] = item;
		}
		if (*pos >= size || (c == 'd' && node->n % 2)) {
			bfree(node);
			return NULL;
		}
		(*pos)++;
		node->str = buf + start;
		node->len = *pos - start;
	} else {
		free(node);
		return NULL;
	}
	return node;
}

static bnode *bget(bnode *dict, const char *key)
{
	if (!dict || dict->type != 'd')
		return NULL;
	for (int i = 0; i + 1 < dict->n; i += 2)
		if (dict->items[i]->len == (long) strlen(key) && !memcmp(dict->items[i]->str, key, dict->items[i]->len))
			return dict->items[i + 1];
	return NULL;
}

static char *bstr(bnode *node)
{
	if (!node || node->type != 's')
		return strdup("");
	char *s = malloc(node->len + 1);
	memcpy(s, node->str, node->len);
	s[node->len] = 0;
	return s;
}

/* ------------------------------------------------------------------------------------------ */
/* torrents */

typedef struct torrent {
	char hash[41];
	char *source;              /* the .torrent path or the magnet link it was added from */
	char *save;                /* the folder its files are saved under */
	char *name, *comment, *creator;
	long long created;
	int has_meta;
	int nfiles;
	char **files;              /* paths relative to the save folder */
	long long *sizes, *done;
	int *prios;
	long long piece_len;
	int npieces;
	unsigned char *pieces;     /* 20 bytes of SHA-1 a piece */
	int ntrackers;
	char **trackers;
	int *tiers;
	int paused, finished_reported;
} torrent;

static pthread_mutex_t lock;
static torrent **session = NULL;
static int session_size = 0;
static char *details_id = NULL;
static int ip_ranges = 0;

static jclass libClass;
static jclass stringClass;
static jmethodID onSyncParse, onParse, onProgress, onFileProgressEx, onTrackerEx, onPeersEx, onInfo, onMagnet,
		onAlertId;

static void add_tracker(torrent *t, const char *url, long len, int tier)
{
	for (int i = 0; i < t->ntrackers; i++)
		if ((long) strlen(t->trackers[i]) == len && !strncmp(t->trackers[i], url, len))
			return;
	t->trackers = realloc(t->trackers, sizeof(char *) * (t->ntrackers + 1));
	t->tiers = realloc(t->tiers, sizeof(int) * (t->ntrackers + 1));
	t->trackers[t->ntrackers] = strndup(url, len);
	t->tiers[t->ntrackers++] = tier;
}

static void add_file(torrent *t, char *path, long long size)
{
	t->files = realloc(t->files, sizeof(char *) * (t->nfiles + 1));
	t->sizes = realloc(t->sizes, sizeof(long long) * (t->nfiles + 1));
	t->files[t->nfiles] = path;
	t->sizes[t->nfiles++] = size;
}

static void free_torrent(torrent *t)
{
	if (!t)
		return;
	for (int i = 0; i < t->nfiles; i++)
		free(t->files[i]);
	for (int i = 0; i < t->ntrackers; i++)
		free(t->trackers[i]);
	free(t->files);
	free(t->sizes);
	free(t->done);
	free(t->prios);
	free(t->trackers);
	free(t->tiers);
	free(t->pieces);
	free(t->source);
	free(t->save);
	free(t->name);
	free(t->comment);
	free(t->creator);
	free(t);
}

static torrent *parse_torrent_file(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	struct stat st;
	if (fstat(fileno(f), &st) || !S_ISREG(st.st_mode) || st.st_size > 64 * 1024 * 1024) {
		fclose(f);
		return NULL;
	}
	char *buf = malloc(st.st_size + 1);
	long size = fread(buf, 1, st.st_size, f);
	fclose(f);
	long pos = 0;
	bnode *root = bdecode(buf, size, &pos, 0);
	bnode *info = bget(root, "info");
	bnode *name = bget(info, "name.utf-8") ? bget(info, "name.utf-8") : bget(info, "name");
	bnode *plen = bget(info, "piece length"), *pieces = bget(info, "pieces");
	if (!root || root->type != 'd' || !info || info->type != 'd' || !name || name->type != 's' || !plen
			|| plen->type != 'i' || plen->ival <= 0 || !pieces || pieces->type != 's' || pieces->len % 20) {
		bfree(root);
		free(buf);
		return NULL;
	}
	torrent *t = calloc(1, sizeof(torrent));
	unsigned char digest[SHA_DIGEST_LENGTH];
	SHA1((const unsigned char *) info->str, info->len, digest);
	for (int i = 0; i < SHA_DIGEST_LENGTH; i++)
		sprintf(t->hash + 2 * i, "%02x", digest[i]);
	t->has_meta = 1;
	t->source = strdup(path);
	t->name = bstr(name);
	t->comment = bstr(bget(root, "comment"));
	t->creator = bstr(bget(root, "created by"));
	t->created = bget(root, "creation date") ? bget(root, "creation date")->ival : 0;
	t->piece_len = plen->ival;
	t->npieces = pieces->len / 20;
	t->pieces = malloc(pieces->len + 1);
	memcpy(t->pieces, pieces->str, pieces->len);

	bnode *files = bget(info, "files");
	if (files && files->type == 'l') {
		for (int i = 0; i < files->n; i++) {
			bnode *length = bget(files->items[i], "length");
			bnode *parts = bget(files->items[i], "path.utf-8") ? bget(files->items[i], "path.utf-8")
					: bget(files->items[i], "path");
			if (!length || length->type != 'i' || !parts || parts->type != 'l')
				continue;
			size_t cap = strlen(t->name) + 2;
			for (int k = 0; k < parts->n; k++)
				cap += parts->items[k]->len + 1;
			char *file = malloc(cap);
			strcpy(file, t->name);
			for (int k = 0; k < parts->n; k++) {
				strcat(file, "/");
				strncat(file, parts->items[k]->str, parts->items[k]->len);
			}
			add_file(t, file, length->ival);
		}
	} else {
		bnode *length = bget(info, "length");
		add_file(t, strdup(t->name), length && length->type == 'i' ? length->ival : 0);
	}
	bnode *list = bget(root, "announce-list");
	for (int i = 0; list && list->type == 'l' && i < list->n; i++)
		for (int k = 0; list->items[i]->type == 'l' && k < list->items[i]->n; k++)
			if (list->items[i]->items[k]->type == 's')
				add_tracker(t, list->items[i]->items[k]->str, list->items[i]->items[k]->len, i);
	bnode *announce = bget(root, "announce");
	if (announce && announce->type == 's')
		add_tracker(t, announce->str, announce->len, 0);
	t->prios = malloc(sizeof(int) * (t->nfiles + 1));
	t->done = calloc(t->nfiles + 1, sizeof(long long));
	for (int i = 0; i < t->nfiles; i++)
		t->prios[i] = 1;
	bfree(root);
	free(buf);
	return t;
}

static char *url_decode(const char *s, long len)
{
	char *out = malloc(len + 1), *o = out;
	for (long i = 0; i < len; i++) {
		if (s[i] == '%' && i + 2 < len) {
			char hex[3] = { s[i + 1], s[i + 2], 0 };
			*o++ = (char) strtol(hex, NULL, 16);
			i += 2;
		} else {
			*o++ = s[i] == '+' ? ' ' : s[i];
		}
	}
	*o = 0;
	return out;
}

static torrent *parse_magnet(const char *uri)
{
	if (strncmp(uri, "magnet:?", 8))
		return NULL;
	torrent *t = calloc(1, sizeof(torrent));
	t->source = strdup(uri);
	for (const char *p = uri + 8; *p;) {
		const char *end = strchr(p, '&');
		long len = end ? end - p : (long) strlen(p);
		if (!strncmp(p, "xt=urn:btih:", 12)) {
			const char *h = p + 12;
			long hlen = len - 12;
			if (hlen == 40) {
				for (int i = 0; i < 40; i++)
					t->hash[i] = (h[i] >= 'A' && h[i] <= 'F') ? h[i] + 32 : h[i];
			} else if (hlen == 32) {
				/* base32 */
				unsigned char raw[20];
				int bits = 0, n = 0;
				unsigned int acc = 0;
				for (int i = 0; i < 32; i++) {
					char c = h[i] >= 'a' ? h[i] - 32 : h[i];
					acc = (acc << 5) | (c >= 'A' && c <= 'Z' ? c - 'A' : c - '2' + 26);
					bits += 5;
					if (bits >= 8) {
						raw[n++] = (acc >> (bits - 8)) & 0xff;
						bits -= 8;
					}
				}
				for (int i = 0; i < 20; i++)
					sprintf(t->hash + 2 * i, "%02x", raw[i]);
			}
		} else if (!strncmp(p, "dn=", 3)) {
			free(t->name);
			t->name = url_decode(p + 3, len - 3);
		} else if (!strncmp(p, "tr=", 3)) {
			char *url = url_decode(p + 3, len - 3);
			add_tracker(t, url, strlen(url), t->ntrackers);
			free(url);
		}
		p += len + (end ? 1 : 0);
	}
	if (strlen(t->hash) != 40) {
		free_torrent(t);
		return NULL;
	}
	if (!t->name)
		t->name = strdup(t->hash);
	t->comment = strdup("");
	t->creator = strdup("");
	return t;
}

static torrent *parse_any(const char *source)
{
	return strncmp(source, "magnet:", 7) ? parse_torrent_file(source) : parse_magnet(source);
}

static torrent *find(const char *id)
{
	for (int i = 0; i < session_size; i++)
		if (!strcmp(session[i]->hash, id) || !strcmp(session[i]->source, id))
			return session[i];
	return NULL;
}

/* Reads len bytes at offset of the torrent's concatenated files; 0 when all of them are there. */
static int read_range(torrent *t, long long offset, long long len, unsigned char *out)
{
	long long start = 0;
	for (int i = 0; i < t->nfiles && len > 0; start += t->sizes[i], i++) {
		if (offset >= start + t->sizes[i])
			continue;
		char path[4096];
		snprintf(path, sizeof(path), "%s/%s", t->save, t->files[i]);
		FILE *f = fopen(path, "rb");
		long long n = start + t->sizes[i] - offset;
		if (n > len)
			n = len;
		if (!f || fseeko(f, offset - start, SEEK_SET) || (long long) fread(out, 1, n, f) != n) {
			if (f)
				fclose(f);
			return -1;
		}
		fclose(f);
		out += n;
		offset += n;
		len -= n;
	}
	return len > 0 ? -1 : 0;
}

/* Checks every piece against its hash and counts, a file, the bytes of the valid ones. */
static void check_pieces(torrent *t)
{
	if (!t->has_meta || !t->save)
		return;
	long long total = 0;
	for (int i = 0; i < t->nfiles; i++) {
		total += t->sizes[i];
		t->done[i] = 0;
	}
	unsigned char *buf = malloc(t->piece_len);
	for (int p = 0; p < t->npieces; p++) {
		long long offset = (long long) p * t->piece_len;
		long long len = total - offset < t->piece_len ? total - offset : t->piece_len;
		unsigned char digest[SHA_DIGEST_LENGTH];
		if (len <= 0 || read_range(t, offset, len, buf))
			continue;
		SHA1(buf, len, digest);
		if (memcmp(digest, t->pieces + 20 * p, 20))
			continue;
		long long start = 0;
		for (int i = 0; i < t->nfiles; start += t->sizes[i], i++) {
			long long from = offset > start ? offset : start;
			long long to = offset + len < start + t->sizes[i] ? offset + len : start + t->sizes[i];
			if (to > from)
				t->done[i] += to - from;
		}
	}
	free(buf);
}

static void wanted(torrent *t, long long *total, long long *done)
{
	*total = *done = 0;
	for (int i = 0; i < t->nfiles; i++)
		if (t->prios[i] > 0) {
			*total += t->sizes[i];
			*done += t->done[i];
		}
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers */

static char *jstr(JNIEnv *env, jstring s)
{
	if (!s)
		return strdup("");
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static jobjectArray jstrings(JNIEnv *env, char **items, int n)
{
	jobjectArray array = (*env)->NewObjectArray(env, n, stringClass, NULL);
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, items[i]);
		(*env)->SetObjectArrayElement(env, array, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return array;
}

static jlongArray jlongs(JNIEnv *env, long long *items, int n)
{
	jlongArray array = (*env)->NewLongArray(env, n);
	for (int i = 0; i < n; i++) {
		jlong v = items[i];
		(*env)->SetLongArrayRegion(env, array, i, 1, &v);
	}
	return array;
}

static jintArray jints(JNIEnv *env, int *items, int n)
{
	jintArray array = (*env)->NewIntArray(env, n);
	if (n > 0)
		(*env)->SetIntArrayRegion(env, array, 0, n, (jint *) items);
	return array;
}

static void alert(JNIEnv *env, torrent *t, const char *what)
{
	char message[1024];
	snprintf(message, sizeof(message), "%s: %s\r\n", t->name, what);
	(*env)->CallStaticIntMethod(env, libClass, onAlertId, (jlong) time(NULL) * 1000, 0,
			(*env)->NewStringUTF(env, t->hash), (*env)->NewStringUTF(env, message));
}

/* Calls onParseTorrentReady or onSyncParseTorrentReady: (path, name, hash, comment, files, sizes). */
static void report_parse(JNIEnv *env, jmethodID method, jstring path, torrent *t, int withFiles)
{
	int n = (t && withFiles) ? t->nfiles : 0;
	(*env)->CallStaticIntMethod(env, libClass, method, path, (*env)->NewStringUTF(env, t ? t->name : ""),
			(*env)->NewStringUTF(env, t ? t->hash : ""), (*env)->NewStringUTF(env, t ? t->comment : ""),
			jstrings(env, t ? t->files : NULL, n), jlongs(env, t ? t->sizes : NULL, n));
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_TorvoVio_aDownloader_libTorrent_##name

NATIVE(void, classInitNative)(JNIEnv *env, jclass cls)
{
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &attr);
	libClass = (*env)->NewGlobalRef(env, cls);
	stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
	const char *parse = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[J)I";
	onSyncParse = (*env)->GetStaticMethodID(env, cls, "onSyncParseTorrentReady", parse);
	onParse = (*env)->GetStaticMethodID(env, cls, "onParseTorrentReady", parse);
	onProgress = (*env)->GetStaticMethodID(env, cls, "onUpdateTorrentProgress",
			"(Ljava/lang/String;Ljava/lang/String;IJJFIIIIFIIF)I");
	onFileProgressEx = (*env)->GetStaticMethodID(env, cls, "onUpdateTorrentFileProgressEx",
			"(Ljava/lang/String;[Ljava/lang/String;[I[J[J[I)I");
	onTrackerEx = (*env)->GetStaticMethodID(env, cls, "onTorrentTrackerStatusEx",
			"(Ljava/lang/String;[Ljava/lang/String;[I[I[I[I[J)I");
	onPeersEx = (*env)->GetStaticMethodID(env, cls, "onTorrentPeersStatusEx",
			"(Ljava/lang/String;[I[Ljava/lang/String;[Ljava/lang/String;[I[I[J[J[I[Ljava/lang/String;[I[I)I");
	onInfo = (*env)->GetStaticMethodID(env, cls, "onReportTorrentInfo",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JIILjava/lang/String;Ljava/lang/String;"
			"Ljava/lang/String;[Ljava/lang/String;[J[Ljava/lang/String;[I)I");
	onMagnet = (*env)->GetStaticMethodID(env, cls, "onGenerateMagnetLinkReady",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I");
	onAlertId = (*env)->GetStaticMethodID(env, cls, "onAlert", "(JILjava/lang/String;Ljava/lang/String;)I");
}

NATIVE(jboolean, initLib)(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

NATIVE(jint, setTorrentPreferences)(JNIEnv *env, jobject self, jstring savePath, jint downloadLimit,
		jint uploadLimit, jint maxActive, jint maxSeeding, jint incoming, jint seedTimeLimit, jint dht,
		jint connectionLimit, jint enableIpFilter, jint enableLogging, jstring logPath, jint encryption,
		jint encryptLevel, jint preferRc4, jint inRc4, jint outRc4, jint alertMask, jint cacheSize)
{
	return 0;
}

NATIVE(jint, SetProxy)(JNIEnv *env, jobject self, jstring host, jint port, jint type, jstring user,
		jstring password, jint peerConnections)
{
	return 0;
}

NATIVE(jint, libShutdown)(JNIEnv *env, jobject self, jstring reason, jint cleanSession)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < session_size; i++)
		free_torrent(session[i]);
	session_size = 0;
	free(details_id);
	details_id = NULL;
	pthread_mutex_unlock(&lock);
	return 0;
}

NATIVE(jint, IsTorrentFile)(JNIEnv *env, jobject self, jstring path)
{
	char *p = jstr(env, path);
	torrent *t = strncmp(p, "magnet:", 7) ? parse_torrent_file(p) : NULL;
	free(p);
	free_torrent(t);
	return t ? 1 : 0;
}

NATIVE(jint, ParseTorrent)(JNIEnv *env, jobject self, jstring path)
{
	char *p = jstr(env, path);
	torrent *t = parse_any(p);
	report_parse(env, onParse, path, t, 1);
	free(p);
	free_torrent(t);
	return t ? 0 : -1;
}

NATIVE(jint, ParseTorrentSync)(JNIEnv *env, jobject self, jstring path, jint reportFileList)
{
	char *p = jstr(env, path);
	torrent *t = parse_any(p);
	if (t)
		report_parse(env, onSyncParse, path, t, reportFileList);
	free(p);
	free_torrent(t);
	return t ? 0 : -1;
}

NATIVE(jobjectArray, GetTorrentFiles)(JNIEnv *env, jobject self, jstring id)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	torrent *t = find(p), *parsed = t ? NULL : parse_any(p);
	torrent *use = t ? t : parsed;
	jobjectArray files = use ? jstrings(env, use->files, use->nfiles) : NULL;
	pthread_mutex_unlock(&lock);
	free_torrent(parsed);
	free(p);
	return files;
}

NATIVE(jint, AddTorrentWithFilesSelected)(JNIEnv *env, jobject self, jstring hash, jstring uri, jintArray priorities,
		jint paused, jstring savePath)
{
	char *source = jstr(env, uri);
	torrent *t = parse_any(source);
	free(source);
	if (!t)
		return -1;
	pthread_mutex_lock(&lock);
	torrent *old = find(t->hash);
	if (old) {
		/* already in the session: only its folder and state follow the new request */
		free(old->save);
		old->save = jstr(env, savePath);
		old->paused = paused;
		free_torrent(t);
		t = old;
	} else {
		t->save = jstr(env, savePath);
		t->paused = paused;
		session = realloc(session, sizeof(torrent *) * (session_size + 1));
		session[session_size++] = t;
	}
	int n = priorities ? (*env)->GetArrayLength(env, priorities) : 0;
	for (int i = 0; i < n && i < t->nfiles; i++)
		(*env)->GetIntArrayRegion(env, priorities, i, 1, (jint *) &t->prios[i]);
	check_pieces(t);
	alert(env, t, "added");
	pthread_mutex_unlock(&lock);
	return 0;
}

NATIVE(jint, IsTorrentInList)(JNIEnv *env, jobject self, jstring id)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	int found = find(p) != NULL;
	pthread_mutex_unlock(&lock);
	free(p);
	return found ? 1 : 0;
}

NATIVE(jint, GetTotalTorrentDownloads)(JNIEnv *env, jobject self)
{
	return session_size;
}

/* Pauses (paused = 1) or resumes one torrent, or every one for the id "". */
static jint set_paused(JNIEnv *env, jstring id, int paused)
{
	char *p = jstr(env, id);
	int count = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < session_size; i++)
		if (!*p || !strcmp(session[i]->hash, p)) {
			session[i]->paused = paused;
			alert(env, session[i], paused ? "paused" : "resumed");
			count++;
		}
	pthread_mutex_unlock(&lock);
	free(p);
	return count > 0 || !*p ? 0 : -1;
}

NATIVE(jint, PauseTorrent)(JNIEnv *env, jobject self, jstring id)
{
	return set_paused(env, id, 1);
}

NATIVE(jint, ResumeTorrent)(JNIEnv *env, jobject self, jstring id)
{
	return set_paused(env, id, 0);
}

NATIVE(jint, RemoveTorrent)(JNIEnv *env, jobject self, jstring id, jint removeFiles)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	int ret = -1;
	for (int i = 0; i < session_size; i++) {
		torrent *t = session[i];
		if (strcmp(t->hash, p))
			continue;
		for (int f = 0; removeFiles && t->save && f < t->nfiles; f++) {
			char path[4096];
			snprintf(path, sizeof(path), "%s/%s", t->save, t->files[f]);
			unlink(path);
			/* the folders the file stood in, up to the save folder, go once empty */
			char *slash;
			while ((slash = strrchr(path, '/')) && slash - path > (long) strlen(t->save)) {
				*slash = 0;
				if (rmdir(path))
					break;
			}
		}
		alert(env, t, "removed");
		free_torrent(t);
		session[i] = session[--session_size];
		ret = 0;
		break;
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return ret;
}

NATIVE(jint, SetDetailsTorrent)(JNIEnv *env, jobject self, jstring id)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	int found = find(p) != NULL;
	free(details_id);
	details_id = found ? strdup(find(p)->hash) : NULL;
	pthread_mutex_unlock(&lock);
	free(p);
	return found ? 1 : 0;
}

NATIVE(jint, UpdateFilePriority)(JNIEnv *env, jobject self, jstring id, jint index, jint priority)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	torrent *t = find(p);
	int ok = t && index >= 0 && index < t->nfiles;
	if (ok)
		t->prios[index] = priority;
	pthread_mutex_unlock(&lock);
	free(p);
	return ok ? 1 : 0;
}

NATIVE(jint, UpdateFilePriorityEx)(JNIEnv *env, jobject self, jstring id, jintArray priorities)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	torrent *t = find(p);
	int n = priorities ? (*env)->GetArrayLength(env, priorities) : 0;
	for (int i = 0; t && i < n && i < t->nfiles; i++)
		(*env)->GetIntArrayRegion(env, priorities, i, 1, (jint *) &t->prios[i]);
	pthread_mutex_unlock(&lock);
	free(p);
	return t ? 1 : 0;
}

NATIVE(jint, UpdateTrackers)(JNIEnv *env, jobject self, jstring id, jobjectArray urls, jintArray tiers, jint addOnly,
		jint updateOriginal)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	torrent *t = find(p);
	if (t) {
		if (!addOnly) {
			for (int i = 0; i < t->ntrackers; i++)
				free(t->trackers[i]);
			t->ntrackers = 0;
		}
		int n = urls ? (*env)->GetArrayLength(env, urls) : 0;
		for (int i = 0; i < n; i++) {
			jint tier = 0;
			if (tiers && i < (*env)->GetArrayLength(env, tiers))
				(*env)->GetIntArrayRegion(env, tiers, i, 1, &tier);
			char *url = jstr(env, (*env)->GetObjectArrayElement(env, urls, i));
			if (*url)
				add_tracker(t, url, strlen(url), tier);
			free(url);
		}
		alert(env, t, "trackers updated");
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return t ? 1 : 0;
}

NATIVE(jint, ImportIpFilterData)(JNIEnv *env, jobject self, jstring start, jstring end)
{
	char *from = jstr(env, start), *to = jstr(env, end);
	unsigned a, b, c, d, e, f, g, h;
	int ok = sscanf(from, "%u.%u.%u.%u", &a, &b, &c, &d) == 4 && sscanf(to, "%u.%u.%u.%u", &e, &f, &g, &h) == 4;
	if (ok)
		ip_ranges++;
	free(from);
	free(to);
	return ok ? 0 : -1;
}

NATIVE(jint, ReAnnounce)(JNIEnv *env, jobject self, jstring id)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	torrent *t = find(p);
	if (t)
		alert(env, t, "re-announced");
	pthread_mutex_unlock(&lock);
	free(p);
	return t ? 0 : -1;
}

NATIVE(jint, ForceRecheck)(JNIEnv *env, jobject self, jstring id)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	torrent *t = find(p);
	if (t) {
		t->finished_reported = 0;
		check_pieces(t);
		alert(env, t, "rechecked");
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return t ? 0 : -1;
}

NATIVE(jint, GenerateMagnetLink)(JNIEnv *env, jobject self, jstring id)
{
	char *p = jstr(env, id);
	pthread_mutex_lock(&lock);
	torrent *t = find(p);
	if (t) {
		size_t cap = 128 + 3 * strlen(t->name);
		for (int i = 0; i < t->ntrackers; i++)
			cap += 4 + 3 * strlen(t->trackers[i]);
		char *link = malloc(cap);
		char *o = link + sprintf(link, "magnet:?xt=urn:btih:%s&dn=", t->hash);
		for (int k = -1; k < t->ntrackers; k++) {
			const char *s = k < 0 ? t->name : t->trackers[k];
			if (k >= 0)
				o += sprintf(o, "&tr=");
			for (; *s; s++)
				o += (strchr("&=?%# +", *s) || (unsigned char) *s > 0x7e) ? sprintf(o, "%%%02X", (unsigned char) *s)
						: sprintf(o, "%c", *s);
		}
		(*env)->CallStaticIntMethod(env, libClass, onMagnet, (*env)->NewStringUTF(env, t->hash),
				(*env)->NewStringUTF(env, t->name), (*env)->NewStringUTF(env, link));
		free(link);
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return t ? 0 : -1;
}

NATIVE(jint, ReportTorrentInfo)(JNIEnv *env, jobject self, jstring path, jint reportFlags, jint reportPeers)
{
	char *p = jstr(env, path);
	pthread_mutex_lock(&lock);
	torrent *t = find(p), *parsed = t ? NULL : parse_any(p);
	torrent *use = t ? t : parsed;
	if (use) {
		long long total = 0;
		for (int i = 0; i < use->nfiles; i++)
			total += use->sizes[i];
		char date[32] = "";
		time_t created = (time_t) use->created;
		if (created)
			strftime(date, sizeof(date), "%Y-%m-%d %H:%M:%S", gmtime(&created));
		(*env)->CallStaticIntMethod(env, libClass, onInfo, path, (*env)->NewStringUTF(env, use->hash),
				(*env)->NewStringUTF(env, use->name), (jlong) total, (jint) use->piece_len, (jint) use->npieces,
				(*env)->NewStringUTF(env, use->creator), (*env)->NewStringUTF(env, date),
				(*env)->NewStringUTF(env, use->comment), jstrings(env, use->files, use->nfiles),
				jlongs(env, use->sizes, use->nfiles), jstrings(env, use->trackers, use->ntrackers),
				jints(env, use->tiers, use->ntrackers));
	}
	pthread_mutex_unlock(&lock);
	free_torrent(parsed);
	free(p);
	return use ? 0 : -1;
}

/* The progress of every torrent, the session totals (hash ""), then the details torrent's files,
 * trackers and peers. */
NATIVE(jint, updateTorrentProgress)(JNIEnv *env, jobject self, jstring id)
{
	pthread_mutex_lock(&lock);
	jstring empty = (*env)->NewStringUTF(env, "");
	for (int i = 0; i < session_size; i++) {
		torrent *t = session[i];
		long long total, done;
		int state = STATE_DOWNLOADING;
		if (!t->paused && t->has_meta) {
			wanted(t, &total, &done);
			if (total == 0 || done < total)
				check_pieces(t);
		}
		wanted(t, &total, &done);
		if (t->paused) {
			state = STATE_PAUSED;
		} else if (t->has_meta && done == total) {
			state = t->finished_reported ? STATE_SEEDING : STATE_FINISHED;
			t->finished_reported = 1;
		}
		float progress = total > 0 ? (float) done / total : (t->has_meta ? 1.0f : 0.0f);
		jstring hash = (*env)->NewStringUTF(env, t->hash), name = (*env)->NewStringUTF(env, t->name);
		(*env)->CallStaticIntMethod(env, libClass, onProgress, hash, name, state, (jlong) total, (jlong) 0,
				progress, 0, 0, 0, 0, 0.0f, 0, 0, 0.0f);
		(*env)->DeleteLocalRef(env, hash);
		(*env)->DeleteLocalRef(env, name);
	}
	(*env)->CallStaticIntMethod(env, libClass, onProgress, empty, empty, 0, (jlong) 0, (jlong) 0, 0.0f, 0, 0, 0, 0,
			0.0f, 0, 0, 0.0f);
	torrent *t = details_id ? find(details_id) : NULL;
	if (t) {
		jstring hash = (*env)->NewStringUTF(env, t->hash);
		int *indexes = malloc(sizeof(int) * (t->nfiles + t->ntrackers + 1));
		int *zeros = calloc(t->ntrackers + 1, sizeof(int));
		long long *next = calloc(t->ntrackers + 1, sizeof(long long));
		for (int i = 0; i < t->nfiles || i < t->ntrackers; i++)
			indexes[i] = i;
		(*env)->CallStaticIntMethod(env, libClass, onFileProgressEx, hash, jstrings(env, t->files, t->nfiles),
				jints(env, indexes, t->nfiles), jlongs(env, t->sizes, t->nfiles), jlongs(env, t->done, t->nfiles),
				jints(env, t->prios, t->nfiles));
		(*env)->CallStaticIntMethod(env, libClass, onTrackerEx, hash, jstrings(env, t->trackers, t->ntrackers),
				jints(env, indexes, t->ntrackers), jints(env, zeros, t->ntrackers), jints(env, zeros, t->ntrackers),
				jints(env, t->tiers, t->ntrackers), jlongs(env, next, t->ntrackers));
		/* no peers: nothing is connected */
		(*env)->CallStaticIntMethod(env, libClass, onPeersEx, hash, jints(env, NULL, 0), jstrings(env, NULL, 0),
				jstrings(env, NULL, 0), jints(env, NULL, 0), jints(env, NULL, 0), jlongs(env, NULL, 0),
				jlongs(env, NULL, 0), jints(env, NULL, 0), jstrings(env, NULL, 0), jints(env, NULL, 0),
				jints(env, NULL, 0));
		free(indexes);
		free(zeros);
		free(next);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}
