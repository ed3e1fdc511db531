/* The eraser's native library: the auto tool's flood fill and the extractor's watershed. Pixels are ARGB ints. */
#include <jni.h>
#include <stdlib.h>

#define ALPHA(p) (((unsigned) (p)) >> 24)
#define CHANNEL(p, shift) ((int) ((((unsigned) (p)) >> (shift)) & 255))
#define KEEP_MARKER ((jint) 0xFF0000FF)
#define REMOVE_MARKER ((jint) 0xFFFF0000)

/* The largest difference of the two pixels' channels, from 0 to 255; alpha counts only when rgbOnly is 0. */
static int difference(jint a, jint b, int rgbOnly){
    int max = 0;
    for(int shift = rgbOnly ? 16 : 24; shift >= 0; shift -= 8){
        int d = abs(CHANNEL(a, shift) - CHANNEL(b, shift));
        if(d > max){
            max = d;
        }
    }
    return max;
}

/* The 4-connected neighbours of pixel p; returns how many lie inside the image. */
static int neighbours(int p, int width, int height, int *out){
    int x = p % width, y = p / width, n = 0;
    if(x > 0) out[n++] = p - 1;
    if(x < width - 1) out[n++] = p + 1;
    if(y > 0) out[n++] = p - width;
    if(y < height - 1) out[n++] = p + width;
    return n;
}

/* Clears the 4-connected region from (x, y) of non-transparent pixels whose red, green and blue each differ from
 * the seed's by at most the activity's autoThreshold. */
JNIEXPORT void JNICALL Java_com_app_photo_eraser_EraserActivity_nativeFloodFill(JNIEnv *env, jobject activity,
        jintArray pixelArray, jint width, jint height, jint x, jint y){
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, activity), "autoThreshold", "D");
    double threshold = (*env)->GetDoubleField(env, activity, field);
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    int *stack = malloc(sizeof(int) * width * height);
    int top = 0, next[4];
    jint seed = pixels[y * width + x];

    if(ALPHA(seed) != 0){
        stack[top++] = y * width + x;
        pixels[y * width + x] = 0;
    }
    /* A pixel is cleared when it is pushed, so none is pushed twice. */
    while(top > 0){
        int p = stack[--top];
        for(int i = neighbours(p, width, height, next) - 1; i >= 0; i--){
            int q = next[i];
            if(ALPHA(pixels[q]) != 0 && difference(pixels[q], seed, 1) <= threshold){
                pixels[q] = 0;
                stack[top++] = q;
            }
        }
    }
    free(stack);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, 0);
}

/* The watershed's queue: one bucket per difference level, each a doubly linked list through prev and next, so that
 * a queued pixel moves to a lower level when a closer neighbour reaches it. */
typedef struct{
    int head[256];
    int *prev, *next;
    unsigned char *level;
} Queue;

static void enqueue(Queue *queue, int p, int level){
    queue->level[p] = level;
    queue->prev[p] = -1;
    queue->next[p] = queue->head[level];
    if(queue->head[level] >= 0) queue->prev[queue->head[level]] = p;
    queue->head[level] = p;
}

static void dequeue(Queue *queue, int p){
    if(queue->prev[p] >= 0) queue->next[queue->prev[p]] = queue->next[p];
    else queue->head[queue->level[p]] = queue->next[p];
    if(queue->next[p] >= 0) queue->prev[queue->next[p]] = queue->prev[p];
}

/* Marker-controlled watershed: labels flood out from the keep (opaque blue) and remove (opaque red) markers, each
 * pixel taking the label of the neighbour that it differs least from in colour, lowest differences first (a
 * minimum spanning forest); the pixels labelled remove become 0. Without both kinds of marker it returns false
 * and leaves the pixels alone. */
JNIEXPORT jboolean JNICALL Java_com_app_photo_eraser_EraserActivity_nativeWaterShed(JNIEnv *env, jobject activity,
        jintArray pixelArray, jintArray markerArray, jint width, jint height){
    enum{ UNSEEN, QUEUED, DONE };
    int n = width * height, hasKeep = 0, hasRemove = 0, next[4];
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    jint *markers = (*env)->GetIntArrayElements(env, markerArray, NULL);
    unsigned char *label = calloc(n, 1), *state = calloc(n, 1);
    Queue queue = {.prev = malloc(sizeof(int) * n), .next = malloc(sizeof(int) * n), .level = malloc(n)};

    for(int level = 0; level < 256; level++){
        queue.head[level] = -1;
    }
    for(int p = 0; p < n; p++){
        if(markers[p] == KEEP_MARKER || markers[p] == REMOVE_MARKER){
            label[p] = markers[p] == KEEP_MARKER ? 1 : 2;
            hasKeep |= label[p] == 1;
            hasRemove |= label[p] == 2;
            state[p] = QUEUED;
            enqueue(&queue, p, 0);
        }
    }
    if(hasKeep && hasRemove){
        for(int level = 0; level < 256;){
            int p = queue.head[level];
            if(p < 0){
                level++;
                continue;
            }
            dequeue(&queue, p);
            state[p] = DONE;
            for(int i = neighbours(p, width, height, next) - 1; i >= 0; i--){
                int q = next[i], d = difference(pixels[p], pixels[q], 0);
                if(state[q] == UNSEEN || (state[q] == QUEUED && d < queue.level[q])){
                    if(state[q] == QUEUED) dequeue(&queue, q);
                    state[q] = QUEUED;
                    label[q] = label[p];
                    enqueue(&queue, q, d);
                    if(d < level) level = d;
                }
            }
        }
        for(int p = 0; p < n; p++){
            if(label[p] == 2){
                pixels[p] = 0;
            }
        }
    }
    free(label);
    free(state);
    free(queue.prev);
    free(queue.next);
    free(queue.level);
    (*env)->ReleaseIntArrayElements(env, markerArray, markers, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, hasKeep && hasRemove ? 0 : JNI_ABORT);
    return hasKeep && hasRemove;
}
