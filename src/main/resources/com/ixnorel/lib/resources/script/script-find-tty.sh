#!/bin/bash
# Lists the serial ports of this machine, one line per port, in the form Devcon parses:
# /dev/ttyX | driver | name | sysfs device path
for dev in /dev/ttyS* /dev/ttyUSB* /dev/ttyACM*; do
	[ -e "$dev" ] || continue
	tty=$(basename "$dev")
	sys=/sys/class/tty/$tty/device
	# ttyS ports without a device behind them are not real ports
	[ -e "$sys" ] || continue
	driver=$(basename "$(readlink -f "$sys/driver")" 2>/dev/null)
	[ "$driver" = "serial8250" ] && [ "$(cat /sys/class/tty/$tty/type 2>/dev/null)" = "0" ] && continue
	name=""
	usb=$(readlink -f "$sys/..")
	[ -r "$usb/product" ] && name=$(cat "$usb/product")
	[ -z "$name" ] && [ -r "$usb/../product" ] && name=$(cat "$usb/../product")
	[ -z "$name" ] && name=$tty
	echo "$dev | ${driver:-unknown} | $name | $(readlink -f "$sys")"
done
exit 0
