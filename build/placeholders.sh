#!/usr/bin/env bash
# Makes the placeholder art: one solid shape a drawable, 48x48 PNG, drawn with Debian's ImageMagick.
# Usage: build/placeholders.sh NAME...   (writes src/main/res/drawable/NAME.png where it is missing)
# Colours tell things apart: green for up/ok/on/start, red for down/error/off/stop, amber for warning/paused,
# grey for unknown/disabled, otherwise a colour taken from the name; "radio" is a ring, "radio_filled" a disc.
# The VMware alarm states each have their own: red alarm red, yellow amber, an acknowledged one a paler shade of its own.
set -euo pipefail
cd "$(dirname "$0")/../src/main/res" && mkdir -p drawable
for n in "$@"; do
  out=drawable/$n.png
  [ -e "$out" ] || [ -e "drawable/$n.xml" ] && continue
  case $n in
    vmware_alert) c='#C62828' ;;
    vmware_alert_ack) c='#EF9A9A' ;;
    vmware_warning_ack) c='#FFE082' ;;
    *green*|*_up|*check*|*_ok|*power_on*|*_on|*start*|*normal*|*success*|*allow*|*connected) c='#2E7D32' ;;
    *notconnected*|*red*|*down*|*error*|*critical*|*fail*|*power_off*|*_off|*stop*|*delete*|*deny*|*cancel*) c='#C62828' ;;
    *yellow*|*warning*|*orange*|*pause*|*alert*|*locked*) c='#EF8F00' ;;
    *unknown*|*disabled*|*none*|*offline*) c='#757575' ;;
    *) h=$(printf '%s' "$n" | md5sum | cut -c1-6); c="#$(printf '%02X%02X%02X' $((0x${h:0:2} / 2 + 40)) $((0x${h:2:2} / 2 + 40)) $((0x${h:4:2} / 2 + 40)))" ;;
  esac
  case $n in
    radio) /usr/bin/convert -size 48x48 xc:none -fill none -stroke '#455A64' -strokewidth 4 -draw 'circle 24,24 24,6' "$out" ;;
    status_*|*_up|*_down|*check*|radio_filled|drac_*|ilo_icon_status*) /usr/bin/convert -size 48x48 xc:none -fill "$c" -draw 'circle 24,24 24,4' "$out" ;;
    *) /usr/bin/convert -size 48x48 xc:none -fill "$c" -draw 'roundrectangle 4,4 43,43 8,8' "$out" ;;
  esac
done
