# Stand-in of the device-side mock library (code that runs on a device, not rebuilt here): its
# image receiver, covering onReceive only.
.class public Lcom/mock/ImR;
.super Landroid/content/BroadcastReceiver;
.source "ImR.java"

# Receives the action <package>.mcip.ir from the agent and keeps its extra "path" in
# Camera.imagePath.

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Landroid/content/BroadcastReceiver;-><init>()V
    return-void
.end method

.method public onReceive(Landroid/content/Context;Landroid/content/Intent;)V
    .registers 4
    const-string v0, "path"
    invoke-virtual {p2, v0}, Landroid/content/Intent;->getStringExtra(Ljava/lang/String;)Ljava/lang/String;
    move-result-object v0
    sput-object v0, Lcom/mock/Camera;->imagePath:Ljava/lang/String;
    return-void
.end method
