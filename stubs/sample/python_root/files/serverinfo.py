# serverinfo.py
