.class public Lcom/mock/BiometricPrompt;
.super Ljava/lang/Object;
.source "BiometricPrompt.java"

# Takes the place of android.hardware.biometrics.BiometricPrompt (smart fingerprint); answers as
# FingerprintManager.match says.

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method
