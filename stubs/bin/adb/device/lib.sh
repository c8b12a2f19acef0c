# Stand-in Android device: helpers the device commands source (. "$(dirname "$0")/lib.sh").
# DEVICE_DIR is the device's state folder (see ../adb.exe).

# start_process NAME: runs NAME on the device unless it runs already; prints its pid.
start_process() {
	local f pid
	for f in "$DEVICE_DIR"/procs/*; do
		[ -f "$f" ] && [ "$(cat "$f")" = "$1" ] && { basename "$f"; return; }
	done
	pid=$(cat "$DEVICE_DIR/next_pid" 2>/dev/null || echo 2000)
	echo $((pid + 1)) > "$DEVICE_DIR/next_pid"
	echo "$1" > "$DEVICE_DIR/procs/$pid"
	echo "$pid"
}

# stop_processes PKG: ends the processes of the package (PKG and PKG:service); the home screen
# takes the focus from it.
stop_processes() {
	local f n
	for f in "$DEVICE_DIR"/procs/*; do
		[ -f "$f" ] || continue
		n=$(cat "$f")
		[ "$n" = "$1" ] || [ "${n%%:*}" = "$1" ] && rm -f "$f"
	done
	case $(cat "$DEVICE_DIR/focus" 2>/dev/null) in
		"$1"/*) echo com.android.launcher3/com.android.launcher3.Launcher > "$DEVICE_DIR/focus" ;;
	esac
}

# installed PKG: the package is installed.
installed() {
	[ -n "$1" ] && [ -d "$DEVICE_DIR/packages/$1" ]
}

# dispatch CMD ARGS...: runs CMD.d/<first arg> of the device commands.
dispatch() {
	local d="$(dirname "$0")/$1.d" s="${2:-}"
	shift; [ $# -gt 0 ] && shift
	[ -n "$s" ] && [ -x "$d/$s" ] && exec "$d/$s" "$@"
	echo "Unknown command: $s" >&2
	exit 1
}
