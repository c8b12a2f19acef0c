# Stand-in of the device-side mock library (code that runs on a device, not rebuilt here): its
# fingerprint manager, covering isHardwareDetected() and hasEnrolledFingerprints() only. No touch
# is answered; match, which FpR sets, is read by nothing.
.class public Lcom/mock/FingerprintManager;
.super Ljava/lang/Object;
.source "FingerprintManager.java"

# Takes the place of android.hardware.fingerprint.FingerprintManager: hardware present, a finger
# enrolled.

.field public static match:Z

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method

.method public isHardwareDetected()Z
    .registers 2
    const/4 v0, 0x1
    return v0
.end method

.method public hasEnrolledFingerprints()Z
    .registers 2
    const/4 v0, 0x1
    return v0
.end method
