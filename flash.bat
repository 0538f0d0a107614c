avrdude -c arduino -p atmega328p -P %1 -b 115200 -U flash:w:%2:i
