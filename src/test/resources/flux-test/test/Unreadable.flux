{ "states": 1 }
