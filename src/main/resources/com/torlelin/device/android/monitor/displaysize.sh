# Prints the display's initial and current sizes ("init=1080x1920", "cur=1920x1080"),
# on older Android its DisplayWidth and DisplayHeight.
dumpsys window displays | grep -o -E '(init|cur)=[0-9]+x[0-9]+|Display(Width|Height)=[0-9]+'
