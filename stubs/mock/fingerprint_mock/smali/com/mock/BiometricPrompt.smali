# Stand-in of the device-side mock library (code that runs on a device, not rebuilt here): its
# biometric prompt, covering its constructor only; it answers nothing.
.class public Lcom/mock/BiometricPrompt;
.super Ljava/lang/Object;
.source "BiometricPrompt.java"

# Takes the place of android.hardware.biometrics.BiometricPrompt (smart fingerprint).

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method
