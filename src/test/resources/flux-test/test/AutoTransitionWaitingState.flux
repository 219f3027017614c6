{ "startState": "a", "states": [ { "name": "a", "waiting": true, "autoTransition": { "to": "end" } }, { "name": "end", "terminalState": true } ] }
