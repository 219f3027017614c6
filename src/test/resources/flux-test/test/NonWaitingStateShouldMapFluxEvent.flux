{ "startState": "a", "states": [ { "name": "a", "transitions": [ { "event": "x", "to": "end" } ] }, { "name": "end", "terminalState": true } ] }
