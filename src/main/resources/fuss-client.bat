@echo off
rem Lance le client fuss depuis ce dossier (target\classes), dependances dans ..\lib
cd /d "%~dp0"
java -cp ".;..\lib\*" fr.pelvatix.fuss.client.FussClient %*
