# introselect.py
