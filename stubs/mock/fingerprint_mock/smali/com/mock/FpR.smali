# Stand-in of the device-side mock library (code that runs on a device, not rebuilt here): its
# fingerprint receiver, covering onReceive only.
.class public Lcom/mock/FpR;
.super Landroid/content/BroadcastReceiver;
.source "FpR.java"

# Receives the action <package>.mfp.ir from the agent and keeps its extra "match" in
# FingerprintManager.match.

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Landroid/content/BroadcastReceiver;-><init>()V
    return-void
.end method

.method public onReceive(Landroid/content/Context;Landroid/content/Intent;)V
    .registers 5
    const-string v0, "match"
    const/4 v1, 0x0
    invoke-virtual {p2, v0, v1}, Landroid/content/Intent;->getBooleanExtra(Ljava/lang/String;Z)Z
    move-result v0
    sput-boolean v0, Lcom/mock/FingerprintManager;->match:Z
    return-void
.end method
