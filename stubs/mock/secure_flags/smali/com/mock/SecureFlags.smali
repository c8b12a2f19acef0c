# Stand-in of the device-side mock library (code that runs on a device, not rebuilt here): its
# secure flags, covering addFlags(Window, int) and setFlags(Window, int, int).
.class public Lcom/mock/SecureFlags;
.super Ljava/lang/Object;
.source "SecureFlags.java"

# Window.addFlags/setFlags with FLAG_SECURE (0x2000) cleared from the flags.

.method public static addFlags(Landroid/view/Window;I)V
    .registers 2
    and-int/lit16 p1, p1, -0x2001
    invoke-virtual {p0, p1}, Landroid/view/Window;->addFlags(I)V
    return-void
.end method

.method public static setFlags(Landroid/view/Window;II)V
    .registers 3
    and-int/lit16 p1, p1, -0x2001
    invoke-virtual {p0, p1, p2}, Landroid/view/Window;->setFlags(II)V
    return-void
.end method
