# Usage: monitor_orientation.sh INTERVAL [init=WxH]
# Prints its id line, then every INTERVAL seconds the orientation: P while the display shows its
# initial size, else L. The initial size comes from dumpsys, else from the init= argument.
interval=$1
arg=${2#init=}
echo "monitor_orientation id=$$"
while true; do
	sizes=$(dumpsys window displays)
	init=$(echo "$sizes" | grep -o -E 'init=[0-9]+x[0-9]+' | head -n 1)
	init=${init#init=}
	cur=$(echo "$sizes" | grep -o -E 'cur=[0-9]+x[0-9]+' | head -n 1)
	if [ "${cur#cur=}" = "${init:-$arg}" ]; then
		echo P
	else
		echo L
	fi
	sleep "$interval"
done
