# User script of ScriptHandlerTest. The launcher sources it with the handler's args (here: the
# file to write) and calls a function for each event. Each function appends "EVENT SEQNO RBA" to
# that file, then the lines of the event's data, each indented by two spaces.
out="$1"

record() {
  echo "$1 $2 $3" >> "$out"
  if [ -n "$4" ]; then
    echo "$4" | sed 's/^/  /' >> "$out"
  fi
}

init()       { record init "$@"; }
txbegin()    { record txbegin "$@"; }
op()         { record op "$@"; }
txcommit()   { record txcommit "$@"; }
txrollback() { record txrollback "$@"; }
meta()       { record meta "$@"; }
report()     { record report "$@"; }
destroy()    { record destroy "$@"; }
