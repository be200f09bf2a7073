# system.py
