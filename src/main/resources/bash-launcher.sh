%1$s
#
# Launcher of a user script, written by the script handler on %2$s (%3$s)
# from the resource bash-launcher.sh, a String.format template (in the template, each literal
# percent sign is written twice).
#
# The launcher sources the user script, then reads the events that the handler writes to its
# stdin and calls the user script's function named after each event:
#
#   %5$s SEQNO RBA DATA
#       once at start; DATA is the configuration, one key=value a line
#   %6$s SEQNO RBA
#       a transaction begins
#   %7$s SEQNO RBA DATA
#       an operation; DATA is the operation as the handler's format writes it (by default one
#       line, see line_format_op.vm)
#   %8$s SEQNO RBA
#       the transaction is committed
#   %9$s SEQNO RBA
#       the transaction is rolled back
#   %10$s SEQNO RBA DATA
#       a table definition; DATA is "%10$s:table:NAME:NUMBER OF COLUMNS", then
#       "%10$s:col:NAME:COLUMN:TYPE" for each column
#   %11$s SEQNO RBA DATA
#       the handler's status report
#   %12$s SEQNO RBA
#       last event; the launcher ends after it
#
# SEQNO and RBA are the position of the event (for %5$s, %10$s, %11$s and %12$s: the last
# position seen). A function that the user script does not define is skipped. The script may use
# the status codes OK, ABEND, REDO and ABORT; a function that returns ABEND or ABORT ends the
# launcher with that code, and the handler fails at the next event it sends.
#
# Arguments: an optional -debug (traces the launcher on stderr), then the arguments of the user
# script, which it gets as $1, $2, ... while it is sourced.
#
# Each event arrives as its name, seqno and rba on a line each, then its data up to the EOT
# character.

OK=%14$s
ABEND=%15$s
REDO=%16$s
ABORT=%17$s
EOT='%13$s'

if [ "$1" = "-debug" ]; then
  shift
  set -x
fi

. '%4$s' "$@"

while IFS= read -r event; do
  IFS= read -r seqno
  IFS= read -r rba
  IFS= read -r -d "$EOT" data
  # the handler ends the data with a line break
  data="${data%%$'\n'}"

  case "$event" in
    %5$s|%6$s|%7$s|%8$s|%9$s|%10$s|%11$s|%12$s) ;;
    *)
      echo "launcher: unknown event '$event' skipped" >&2
      continue
      ;;
  esac

  if declare -F "$event" > /dev/null; then
    "$event" "$seqno" "$rba" "$data"
    rc=$?
    if [ "$rc" -eq "$ABEND" ] || [ "$rc" -eq "$ABORT" ]; then
      echo "launcher: function $event returned $rc, ending" >&2
      exit "$rc"
    fi
  fi

  if [ "$event" = "%12$s" ]; then
    break
  fi
done
