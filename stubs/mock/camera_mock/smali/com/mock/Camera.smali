# Stand-in of the device-side mock library (code that runs on a device, not rebuilt here): its
# camera, covering open(), open(I), getNumberOfCameras() and release() only. It hands out no
# picture; imagePath, which ImR sets, is read by nothing.
.class public Lcom/mock/Camera;
.super Ljava/lang/Object;
.source "Camera.java"

# Takes the place of android.hardware.Camera in an instrumented app.

.field public static imagePath:Ljava/lang/String;

.method private constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method

.method public static open()Lcom/mock/Camera;
    .registers 1
    new-instance v0, Lcom/mock/Camera;
    invoke-direct {v0}, Lcom/mock/Camera;-><init>()V
    return-object v0
.end method

.method public static open(I)Lcom/mock/Camera;
    .registers 2
    invoke-static {}, Lcom/mock/Camera;->open()Lcom/mock/Camera;
    move-result-object v0
    return-object v0
.end method

.method public static getNumberOfCameras()I
    .registers 1
    const/4 v0, 0x1
    return v0
.end method

.method public release()V
    .registers 1
    return-void
.end method
