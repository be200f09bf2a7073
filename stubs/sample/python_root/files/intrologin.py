# intrologin.py
