# ui.py
