{ "startState": "a", "states": [ { "name": "a", "waiting": true, "autoTransition": { "to": "end", "wait": "soon" } }, { "name": "end", "terminalState": true } ] }
